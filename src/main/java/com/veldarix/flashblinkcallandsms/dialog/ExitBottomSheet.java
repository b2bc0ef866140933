/*
 * Bottom sheet that asks the user to confirm exit, with its title and message taken from string
 * resources. The fragment itself is the click handler for both buttons. onCreate applies the
 * bottomDialog style, and onCreateView inflates the layout, wires the buttons and keeps the host
 * activity for onClick to use.
 */
package com.veldarix.flashblinkcallandsms.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.veldarix.flashblinkcallandsms.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Bottom sheet confirming exit. No only calls dismiss(); Yes calls dismiss() and then finishAffinity() on the
 * activity captured when the view was created.
 */
public final class ExitBottomSheet extends BottomSheetDialogFragment implements View.OnClickListener {

    private Activity activity;
    private Button noButton;
    private TextView titleView, messageView;
    private Button yesButton;

    /**
     * Returns a plain instance with no arguments bundle.
     */
    public static ExitBottomSheet newInstance() {
        return new ExitBottomSheet();
    }

    @Override
    public final Dialog onCreateDialog(Bundle bundle) {
        return super.onCreateDialog(bundle);
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.fragment_exit_bottom_sheet, viewGroup, false);
        // Kept so onClick can finish the activity. It is set only once the view has been created.
        this.activity = getActivity();
        this.noButton = view.findViewById(R.id.btnNo);
        this.yesButton = view.findViewById(R.id.btnYes);
        this.titleView = view.findViewById(R.id.tv_title);
        this.messageView = view.findViewById(R.id.tv_message);
        this.titleView.setText(getContext().getResources().getString(R.string.alert_title));
        this.messageView.setText(getContext().getResources().getString(R.string.alert_message));
        this.noButton.setOnClickListener(this);
        this.yesButton.setOnClickListener(this);
        return view;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Normal dialog style with the bottomDialog theme
        setStyle(STYLE_NORMAL, R.style.bottomDialog);
    }

    @Override
    public final void onClick(View view) {
        int id = view.getId();
        // Clicks from any view other than the two buttons are ignored.
        if (id != R.id.btnNo) {
            if (id == R.id.btnYes) {
                dismiss();
                // finishAffinity finishes this activity and the activities below it in the task
                // that share its affinity.
                this.activity.finishAffinity();
                return;
            }
            return;
        }
        dismiss();
    }
}
