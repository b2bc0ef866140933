/*
 * Builds its own layout and styles it from the public fields, which must be set before the view is
 * created. The timeSet flag links OK to onDismiss: OK sets it before dismissing, so the dismiss
 * hook calls disableDndIfUnset only when no range was accepted. The listener is optional; without
 * one the chosen times are dropped.
 */
package com.veldarix.flashblinkcallandsms.dialogs;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TimePicker;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.veldarix.flashblinkcallandsms.R;

/**
 * Lets the user pick a start and an end time. OK hands both to onTimeSet; any other way out
 * (cancel, back, outside touch) calls disableDndIfUnset.
 */
public class TimeRangePickerDialog extends DialogFragment {

    /**
     * A nested interface, separate from the top-level TimeRangeListener class that has the same
     * simple name.
     */
    public interface TimeRangeListener {
        void onTimeSet(int startHour, int startMinute, int endHour, int endMinute);

        void disableDndIfUnset();
    }

    /**
     * Corner radius of the dialog in dp.
     */
    public int cornerRadius = 0;
    public boolean is24HourView = false;
    /**
     * These are color resource ids, not color values; they are resolved through
     * ContextCompat.getColor when the view is built.
     */
    public int primaryColorRes = R.color.colorPrimary;
    public int darkColorRes = R.color.colorPrimaryDark;
    private TimeRangeListener timeRangeListener;
    /**
     * Set only by OK and never cleared afterwards.
     */
    private boolean timeSet = false;

    public void setTimeRangeListener(TimeRangeListener timeRangeListener) {
        this.timeRangeListener = timeRangeListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_time_range, container, false);
        // Clears the window's own background, so only the rounded drawable on the view shows at
        // the corners.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        // Turns dp into pixels; for example, 8 dp at density 2.0 is 16 px.
        background.setCornerRadius(cornerRadius * getResources().getDisplayMetrics().density);
        view.setBackground(background);
        view.findViewById(R.id.timeRangeTitle).setBackgroundColor(ContextCompat.getColor(getContext(), primaryColorRes));
        final TimePicker startPicker = view.findViewById(R.id.startTimePicker);
        final TimePicker endPicker = view.findViewById(R.id.endTimePicker);
        startPicker.setIs24HourView(is24HourView);
        endPicker.setIs24HourView(is24HourView);
        Button okButton = view.findViewById(R.id.btnTimeOk);
        Button cancelButton = view.findViewById(R.id.btnTimeCancel);
        okButton.setTextColor(ContextCompat.getColor(getContext(), darkColorRes));
        cancelButton.setTextColor(ContextCompat.getColor(getContext(), darkColorRes));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timeSet = true;
                if (timeRangeListener != null) {
                    // Runs before dismiss, with timeSet already true, so the onDismiss that
                    // follows skips disableDndIfUnset.
                    timeRangeListener.onTimeSet(startPicker.getCurrentHour(), startPicker.getCurrentMinute(), endPicker.getCurrentHour(), endPicker.getCurrentMinute());
                }
                dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (!timeSet && timeRangeListener != null) {
            timeRangeListener.disableDndIfUnset();
        }
    }
}
