/*
 * Settings screen that loads flash-alert options from AppPreferences into switches, a seek bar and
 * DND time labels, then saves each later change back through the matching setter. Stored values
 * are pushed into the views before the change listeners are attached, so loading them doesn't
 * write them again. Tapping a row only flips its switch, and the switch's listener does the
 * saving. The DND switch, its row, checkDndState and the two TimeRangePickerDialog callbacks all
 * treat the pair "00:00"–"00:00" as meaning no range has been chosen.
 */
package com.veldarix.flashblinkcallandsms.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.veldarix.flashblinkcallandsms.R;
import com.veldarix.flashblinkcallandsms.callerscreen.activity.ResetIndividualActivity;
import com.veldarix.flashblinkcallandsms.commons.AppPreferences;
import com.veldarix.flashblinkcallandsms.commons.FlashHelper;
import com.veldarix.flashblinkcallandsms.commons.VideoStatusPrefs;
import com.veldarix.flashblinkcallandsms.dialogs.TimeRangePickerDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Implementing TimeRangePickerDialog.TimeRangeListener lets this activity be passed to
 * setTimeRangeListener on each picker it opens; onTimeSet and disableDndIfUnset are that
 * interface's callbacks.
 */
public class MoreFeatureActivity extends AppCompatActivity implements TimeRangePickerDialog.TimeRangeListener {

  private LinearLayout resetAllLayout;
  private LinearLayout resetContactLayout;
  private TextView callerScreenText;
  private TextView disableFlashText;
  private TextView dndModeText;
  private TextView enableText;
  private Toolbar toolbar;
  LinearLayout batteryBelowLayout;
  SeekBar batterySeekBar;
  TextView batteryPercentText;
  LinearLayout dndLayout;
  TextView dndStartText;
  TextView dndEndText;
  TextView dndTapText;
  SwitchCompat vibrateModeSwitch;
  SwitchCompat normalModeSwitch;
  SwitchCompat silentModeSwitch;
  SwitchCompat dndSwitch;
  SwitchCompat screenOnSwitch;
  SwitchCompat nightSwitch;
  private LinearLayout resetIndividualLayout;
  private LinearLayout dndModeLayout;
  private LinearLayout normalModeLayout;
  private LinearLayout flashOnScreenLayout;
  private LinearLayout disableFlashDayLayout;
  private LinearLayout silentModeLayout;
  private LinearLayout vibrateLayout;
  /**
   * Used only by the reset-all confirmation, which clears and commits its editor alongside the
   * other stores.
   */
  VideoStatusPrefs prefsEditor;
  /**
   * Stays false for the whole of onCreate and is set true only as its last step, so a DND switch
   * change made during setup, such as the one from checkDndState, never opens the time picker.
   */
  boolean initialized = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_more_feature);
    // Ads
    AdView mAdView = findViewById(R.id.adView);
    AdRequest adRequest = new AdRequest.Builder().build();
    mAdView.loadAd(adRequest);
    this.toolbar = (Toolbar) findViewById(R.id.toolbar);
    this.resetIndividualLayout = (LinearLayout) findViewById(R.id.linResetIndividual);
    this.flashOnScreenLayout = (LinearLayout) findViewById(R.id.linFlashOnScreen);
    this.disableFlashDayLayout = (LinearLayout) findViewById(R.id.linDisableFlashDuringDay);
    this.normalModeLayout = (LinearLayout) findViewById(R.id.linNormalMode);
    this.dndModeLayout = (LinearLayout) findViewById(R.id.linDnd);
    this.vibrateLayout = (LinearLayout) findViewById(R.id.linVibrate);
    this.silentModeLayout = (LinearLayout) findViewById(R.id.linSilentMode);
    this.callerScreenText = (TextView) findViewById(R.id.tvCallerScreenSetting);
    this.disableFlashText = (TextView) findViewById(R.id.tvDisableFlash);
    this.dndModeText = (TextView) findViewById(R.id.tvDndMode);
    this.enableText = (TextView) findViewById(R.id.tvEnable);
    this.screenOnSwitch = (SwitchCompat) findViewById(R.id.whenTheScreenOnSwitch);
    this.batteryBelowLayout = (LinearLayout) findViewById(R.id.whenBatterBelowLin);
    this.batteryPercentText = (TextView) findViewById(R.id.whenBatteryBelowTextView);
    this.batterySeekBar = (SeekBar) findViewById(R.id.whenBatteryBelowSeekBar);
    this.nightSwitch = (SwitchCompat) findViewById(R.id.justFlashInTheNightSwitch);
    // Set before any listener is attached, so this initial value is not written back to
    // AppPreferences.
    screenOnSwitch.setChecked(AppPreferences.isFlashWhenScreenOn(this));
    this.dndSwitch = (SwitchCompat) findViewById(R.id.doNotDisturbSwitch);
    this.dndStartText = (TextView) findViewById(R.id.dndStartTimeTextView);
    this.dndEndText = (TextView) findViewById(R.id.dndEndTimeTextView);
    this.dndLayout = (LinearLayout) findViewById(R.id.linDND);
    this.dndTapText = (TextView) findViewById(R.id.tapToSettingsDNDTextView);
    dndStartText.setText(AppPreferences.getDndStartTime(this));
    dndEndText.setText(AppPreferences.getDndEndTime(this));
    // Greys out or enables the DND time rows from the stored flag; the DND switch itself is only
    // brought into line later, by checkDndState at the end of onCreate.
    setDndViewsEnabled(AppPreferences.isDndModeOn(this));
    this.resetAllLayout = (LinearLayout) findViewById(R.id.linResetAllSettings);
    this.normalModeSwitch = (SwitchCompat) findViewById(R.id.enableNormalModeSwitch);
    this.vibrateModeSwitch = (SwitchCompat) findViewById(R.id.enableVibrateModeSwitch);
    this.silentModeSwitch = (SwitchCompat) findViewById(R.id.enableSilentModeSwitch);
    this.resetContactLayout = (LinearLayout) findViewById(R.id.linResetIndividualContact);
    this.toolbar.setTitle(getResources().getString(R.string.settings));
    this.toolbar.setTitleTextColor(getResources().getColor(R.color.white));
    this.toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.arrow_left));
    setSupportActionBar(this.toolbar);
    this.prefsEditor = new VideoStatusPrefs(this);
    callerScreenText.setTypeface(FlashHelper.getRobotoMediumFont(this));
    disableFlashText.setTypeface(FlashHelper.getRobotoMediumFont(this));
    dndModeText.setTypeface(FlashHelper.getRobotoMediumFont(this));
    enableText.setTypeface(FlashHelper.getRobotoMediumFont(this));
    this.nightSwitch.setChecked(AppPreferences.isFlashOnlyAtNight(this));
    // The stored percentage fills both the label and the seek bar, which has no listener yet, so
    // neither write triggers a save; for example, a stored 20 shows "20%" with the thumb at 20 of
    // 100.
    this.batteryPercentText.setText(String.valueOf(AppPreferences.getBatteryLowPercent(this)) + "%");
    this.batterySeekBar.setProgress(AppPreferences.getBatteryLowPercent(this));
    this.batterySeekBar.setMax(100);
    this.normalModeSwitch.setChecked(AppPreferences.isNormalModeOn(this));
    this.vibrateModeSwitch.setChecked(AppPreferences.isVibrateModeOn(this));
    this.silentModeSwitch.setChecked(AppPreferences.isSilentModeOn(this));
    // API 28 is Android 9; from that level up the reset-individual row is hidden, and below it the
    // row is shown.
    if (Build.VERSION.SDK_INT >= 28) {
      this.resetIndividualLayout.setVisibility(View.GONE);
    } else {
      this.resetIndividualLayout.setVisibility(View.VISIBLE);
    }
    this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        MoreFeatureActivity.this.onBackPressed();
      }
    });
    // Each row click just inverts its switch, so the switch's own listener is the single place
    // that persists the value; the same pattern repeats for the night, normal, vibrate and silent
    // rows.
    this.flashOnScreenLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (screenOnSwitch.isChecked()) {
          screenOnSwitch.setChecked(false);
          return;
        }
        screenOnSwitch.setChecked(true);
      }
    });
    this.disableFlashDayLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (nightSwitch.isChecked()) {
          nightSwitch.setChecked(false);
          return;
        }
        nightSwitch.setChecked(true);
      }
    });
    this.normalModeLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (normalModeSwitch.isChecked()) {
          normalModeSwitch.setChecked(false);
          return;
        }
        normalModeSwitch.setChecked(true);
      }
    });
    this.vibrateLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (vibrateModeSwitch.isChecked()) {
          vibrateModeSwitch.setChecked(false);
          return;
        }
        vibrateModeSwitch.setChecked(true);
      }
    });
    this.silentModeLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (silentModeSwitch.isChecked()) {
          silentModeSwitch.setChecked(false);
          return;
        }
        silentModeSwitch.setChecked(true);
      }
    });
    // Unlike the other rows, turning DND off here also clears the stored flag and resets both
    // times to the unset pair, while turning it on only checks the switch and leaves the rest to
    // the switch listener.
    this.dndModeLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (dndSwitch.isChecked()) {
          AppPreferences.setDndModeOn(MoreFeatureActivity.this, false);
          dndSwitch.setChecked(false);
          // Writing "00:00" to both ends makes the next switch-on look like a first-time setup, so
          // the picker will open again.
          setDndTimes("00:00", "00:00");
          return;
        }
        dndSwitch.setChecked(true);
      }
    });
    this.screenOnSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        AppPreferences.setFlashWhenScreenOn(MoreFeatureActivity.this, isChecked);
      }
    });
    this.nightSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        AppPreferences.setFlashOnlyAtNight(MoreFeatureActivity.this, isChecked);
      }
    });
    // Every progress change is saved, whether or not fromUser is set, so programmatic setProgress
    // calls made after this point, such as the reset to 15, also store their value.
    this.batterySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        batteryPercentText.setText(String.valueOf(progress) + "%");
        AppPreferences.setBatteryLowPercent(MoreFeatureActivity.this, progress);
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });
    // Switching on saves the flag, enables the time rows and, after setup, opens the picker if no
    // range is stored; switching off saves false, rechecks FlashHelper and greys the rows out.
    this.dndSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        TimeRangePickerDialog timeRangePickerDialog;
        if (isChecked) {
          AppPreferences.setDndModeOn(MoreFeatureActivity.this, isChecked);
          setDndViewsEnabled(AppPreferences.isDndModeOn(MoreFeatureActivity.this));
          // After setup, ask for a time range when none has been chosen yet
          if (initialized && AppPreferences.getDndStartTime(MoreFeatureActivity.this).equalsIgnoreCase("00:00") && AppPreferences.getDndEndTime(MoreFeatureActivity.this).equalsIgnoreCase("00:00")) {
            timeRangePickerDialog = new TimeRangePickerDialog();
            timeRangePickerDialog.setTimeRangeListener(MoreFeatureActivity.this);
            timeRangePickerDialog.cornerRadius = 20;
            timeRangePickerDialog.is24HourView = true;
            timeRangePickerDialog.primaryColorRes = R.color.colorPrimary;
            timeRangePickerDialog.darkColorRes = R.color.colorPrimaryDark;
            timeRangePickerDialog.show(getSupportFragmentManager(), "DNDSettings");
            return;
          }
          // Either way the on branch ends here, so the greying-out steps below only run when the
          // switch goes off.
          return;
        }
        // The flag is written as false before being read back, so the nested check depends on what
        // AppPreferences.isDndModeOn returns right after this write.
        AppPreferences.setDndModeOn(MoreFeatureActivity.this, false);
        if (AppPreferences.isDndModeOn(MoreFeatureActivity.this)) {
          if (FlashHelper.isCanFlashWhenDoNotDisturbOn(MoreFeatureActivity.this)) {
            AppPreferences.setDndModeOn(MoreFeatureActivity.this, false);
            dndSwitch.setChecked(false);
          } else {
            dndSwitch.setChecked(true);
          }
        }
        // Same visual state as setDndViewsEnabled(false): half transparent, and neither the row
        // nor the tap text accepts clicks.
        dndLayout.setAlpha(0.5f);
        dndLayout.setClickable(false);
        dndLayout.setEnabled(false);
        dndTapText.setClickable(false);
        dndTapText.setEnabled(false);
      }
    });
    // Opens the picker with the same settings as the switch listener, but without checking whether
    // a range is already stored, so the user can change an existing range.
    this.dndTapText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        TimeRangePickerDialog timeRangePickerDialog = new TimeRangePickerDialog();
        timeRangePickerDialog.setTimeRangeListener(MoreFeatureActivity.this);
        timeRangePickerDialog.cornerRadius = 20;
        timeRangePickerDialog.is24HourView = true;
        timeRangePickerDialog.primaryColorRes = R.color.colorPrimary;
        timeRangePickerDialog.darkColorRes = R.color.colorPrimaryDark;
        timeRangePickerDialog.show(getSupportFragmentManager(), "DNDSettings");
      }
    });
    // Asks for confirmation first; only the positive button changes anything, and the negative
    // button just closes the dialog.
    this.resetAllLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MoreFeatureActivity.this);
        builder.setTitle(R.string.reset_all_settings);
        builder.setMessage(R.string.do_you_want_to_reset_all_your_settings);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            AppPreferences.setFlashWhenScreenOn(MoreFeatureActivity.this, false);
            screenOnSwitch.setChecked(AppPreferences.isFlashWhenScreenOn(MoreFeatureActivity.this));
            AppPreferences.setFlashOnlyAtNight(MoreFeatureActivity.this, false);
            nightSwitch.setChecked(AppPreferences.isFlashOnlyAtNight(MoreFeatureActivity.this));
            // The default threshold is 15; because the seek bar listener is attached by now, the
            // setProgress call two lines down saves 15 again and rewrites the label.
            AppPreferences.setBatteryLowPercent(MoreFeatureActivity.this, 15);
            batteryPercentText.setText(String.valueOf(AppPreferences.getBatteryLowPercent(MoreFeatureActivity.this)) + "%");
            batterySeekBar.setProgress(AppPreferences.getBatteryLowPercent(MoreFeatureActivity.this));
            AppPreferences.setDndModeOn(MoreFeatureActivity.this, false);
            // If the switch was checked, this fires the DND listener's off branch, which also
            // greys out the time rows.
            dndSwitch.setChecked(AppPreferences.isDndModeOn(MoreFeatureActivity.this));
            AppPreferences.setDndStartTime(MoreFeatureActivity.this, "00:00");
            AppPreferences.setDndEndTime(MoreFeatureActivity.this, "00:00");
            dndStartText.setText(AppPreferences.getDndStartTime(MoreFeatureActivity.this));
            dndEndText.setText(AppPreferences.getDndEndTime(MoreFeatureActivity.this));
            // Clears the whole "VideoSave" store in the background via apply().
            MoreFeatureActivity.this.getSharedPreferences("VideoSave", MODE_PRIVATE).edit().clear().apply();
            // These switches are set to true without a direct preference write; their listeners
            // store true only for switches that actually change, because CompoundButton calls its
            // listener only when the checked state differs.
            normalModeSwitch.setChecked(true);
            silentModeSwitch.setChecked(true);
            vibrateModeSwitch.setChecked(true);
            // commit() writes synchronously, unlike the apply() used on the "VideoSave" store just
            // above.
            prefsEditor.editor.clear();
            prefsEditor.editor.commit();
            // Sends a local-only broadcast with action "ResettingSetting" and IS_RESET_ALL_SETTING
            // true, so any receivers registered through LocalBroadcastManager in this app can
            // react to the reset.
            Intent intent = new Intent("ResettingSetting");
            intent.putExtra("IS_RESET_ALL_SETTING", true);
            LocalBroadcastManager.getInstance(MoreFeatureActivity.this).sendBroadcast(intent);
          }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
          }
        });
        builder.show();
      }
    });
    this.normalModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        AppPreferences.setNormalModeOn(MoreFeatureActivity.this, isChecked);
      }
    });
    this.vibrateModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        AppPreferences.setVibrateModeOn(MoreFeatureActivity.this, isChecked);
      }
    });
    this.silentModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        AppPreferences.setSilentModeOn(MoreFeatureActivity.this, isChecked);
      }
    });
    this.resetContactLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        MoreFeatureActivity.this.startActivity(new Intent(MoreFeatureActivity.this, ResetIndividualActivity.class));
      }
    });
    // Runs after all listeners are attached, so any switch change it makes goes through the DND
    // listener; initialized is still false, so no picker opens.
    checkDndState();
    this.initialized = true;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  // Turns DND mode off and clears its times when FlashHelper reports DND as active
  private void checkDndState() {
    // Nothing happens when the stored flag is already off; when it is on, the switch ends up
    // either unchecked with the times cleared, or checked to match the stored flag.
    if (AppPreferences.isDndModeOn(this)) {
      if (FlashHelper.isCanFlashWhenDoNotDisturbOn(this)) {
        AppPreferences.setDndModeOn(this, false);
        this.dndSwitch.setChecked(false);
        setDndTimes("00:00", "00:00");
        return;
      }
      this.dndSwitch.setChecked(true);
    }
  }

  /**
   * Alpha 1.0 with clicks on for enabled, alpha 0.5 with clicks off for disabled; both dndLayout
   * and dndTapText are always changed together.
   */
  private void setDndViewsEnabled(boolean isEnabled) {
    if (isEnabled) {
      this.dndLayout.setAlpha(1.0f);
      this.dndLayout.setClickable(true);
      this.dndLayout.setEnabled(true);
      this.dndTapText.setClickable(true);
      this.dndTapText.setEnabled(true);
      return;
    }
    this.dndLayout.setAlpha(0.5f);
    this.dndLayout.setClickable(false);
    this.dndLayout.setEnabled(false);
    this.dndTapText.setClickable(false);
    this.dndTapText.setEnabled(false);
  }

  @Override
  public final void onTimeSet(int startHour, int startMinute, int endHour, int endMinute) {
    // Values are joined without zero padding, so 22 and 0 give "22:0" and 7 and 5 give "7:5"; a
    // chosen 0:00 to 0:00 is stored as "0:0" and "0:0", which the "00:00" checks do not treat as
    // unset.
    setDndTimes(String.valueOf(startHour) + ":" + String.valueOf(startMinute), String.valueOf(endHour) + ":" + String.valueOf(endMinute));
  }

  /**
   * Labels are updated before preferences, so if an exception is thrown part-way, the screen may
   * show times that were not saved; the exception is only printed and not rethrown.
   */
  public final void setDndTimes(String startTime, String endTime) {
    try {
      this.dndStartText.setText(startTime);
      this.dndEndText.setText(endTime);
      AppPreferences.setDndStartTime(this, startTime);
      AppPreferences.setDndEndTime(this, endTime);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public final void disableDndIfUnset() {
    // Acts only when both stored times are still the "00:00" pair, meaning no range was picked;
    // checkDndState then decides the switch state and the time rows are greyed out as in
    // setDndViewsEnabled(false).
    if (AppPreferences.getDndStartTime(this).equalsIgnoreCase("00:00") && AppPreferences.getDndEndTime(this).equalsIgnoreCase("00:00")) {
      checkDndState();
      this.dndLayout.setAlpha(0.5f);
      this.dndLayout.setClickable(false);
      this.dndLayout.setEnabled(false);
      this.dndTapText.setClickable(false);
      this.dndTapText.setEnabled(false);
    }
  }
}
