/*
 * The main settings screen of the flash alert app. A master switch in the action bar decides
 * whether the settings scroll or the enable prompt is shown, and it starts or stops
 * BackgroundServiceA. Every switch and seek bar writes its value straight to AppPreferences. A
 * permission walk-through is spread across onCreate, onRequestPermissionsResult, onActivityResult,
 * onPause and onResume, and the static flags flashOnResume and permissionPromptPending carry its
 * state between those callbacks. Two receivers keep the widgets in line with outside events: a
 * settings reset, and a ringing call or notification flash. The gallery theme flow chains the
 * request codes 2000, 2001 and 203 into the trimmer, crop and preview screens.
 */
package com.veldarix.flashblinkcallandsms.activities;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.veldarix.flashblinkcallandsms.MyApplication;
import com.veldarix.flashblinkcallandsms.R;
import com.veldarix.flashblinkcallandsms.dialog.ExitBottomSheet;
import com.veldarix.flashblinkcallandsms.callerscreen.activity.AnimationPreviewActivity;
import com.veldarix.flashblinkcallandsms.callerscreen.activity.CallerScreenThemeActivity;
import com.veldarix.flashblinkcallandsms.commons.AppPreferences;
import com.veldarix.flashblinkcallandsms.commons.FlashHelper;
import com.veldarix.flashblinkcallandsms.commons.PermissionUtils;
import com.veldarix.flashblinkcallandsms.dialogs.TimeRangePickerDialog;
import com.veldarix.flashblinkcallandsms.edmodo.cropper.CropImage;
import com.veldarix.flashblinkcallandsms.edmodo.cropper.CropImageActivity;
import com.veldarix.flashblinkcallandsms.services.BackgroundServiceA;
import com.veldarix.flashblinkcallandsms.services.BootCompleteReceiver;
import com.veldarix.flashblinkcallandsms.videotrimmer.utils.FileUtils;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.navigation.NavigationView;

/**
 * Suppresses lint's API-level check for the whole class; the only runtime version test in this
 * class is the SDK 23 check at the end of onCreate.
 */
@SuppressLint("NewApi")
public class MainActivity extends AppCompatActivity implements TimeRangePickerDialog.TimeRangeListener, NavigationView.OnNavigationItemSelectedListener {
    /**
     * The receiver built in onCreate listens for this action and the next one to disable the test
     * button while an app notification flashes, and to enable it again afterwards.
     */
    private static final String APP_NOTIFICATION_END_ACTION = "APP_NOTIFICATION_END_ACTION";
    private static final String APP_NOTIFICATION_START_ACTION = "APP_NOTIFICATION_START_ACTION";
    /**
     * Action handled by resetSettingReceiver; it is registered through LocalBroadcastManager, so
     * only senders inside this process reach it.
     */
    private static final String RESETSETTING = "ResettingSetting";
    /**
     * Static, so it is shared by every instance of this activity. When true, onResume runs
     * checkPermissions(true) again; checkPermissions clears it on the paths that start the service
     * or open a prompt.
     */
    public static boolean flashOnResume = false;
    /**
     * Set in onPause when the overlay permission is granted but the notification listener is not.
     * checkPermissions opens the listener prompt only while this is true and clears it first, so
     * the prompt appears once per pause rather than on every pass.
     */
    public static boolean permissionPromptPending = false;
    SwitchCompat callerScreenThemeSwitch;
    InterstitialAd interstitialAd;
    /**
     * The More Features row sets this to 101; the interstitial's close handler opens
     * MoreFeatureActivity only when it holds that value.
     */
    int moreFeatureRequestCode;
    TextView offLengthText;
    TextView onLengthTextView;
    SeekBar onLengthSeekBar;
    TextView blinkTimesText;
    SeekBar blinkTimesSeekBar;
    SeekBar offLengthSeekBar;
    TextView startTestTextView;
    private LinearLayout notificationAppsLayout;
    private LinearLayout moreFeatureLayout;
    private LinearLayout callerThemeLayout;
    private LinearLayout galleryThemeLayout;
    private SwitchCompat incomingCallSwitch;
    private SwitchCompat notificationAppsSwitch;

    private NavigationView navigationView;
    private TextView statusText;
    private TextView themeText;
    private TextView speedText;
    LinearLayout enableLayout;
    ScrollView mainContentScroll;
    Toolbar toolbar;
    /**
     * Both are set in onCreate. toggleFlashService uses them to cancel the alarm aimed at
     * BootCompleteReceiver when the service is stopped.
     */
    AlarmManager alarmManager;
    PendingIntent bootReceiverIntent;
    /**
     * Registered on the application context in onCreate and unregistered there in onDestroy; the
     * same instance must be passed to both calls.
     */
    private BroadcastReceiver phoneStateReceiver;
    private LinearLayout incomingCallNotificationLayout;
    private LinearLayout callerScreenStatusLayout;

    DrawerLayout drawerLayout;
    /**
     * Acts only when the broadcast carries IS_RESET_ALL_SETTING=true. It writes each default to
     * AppPreferences first and then reads it back into the matching widget, so the widgets show
     * the stored values. The switch listeners fire on setChecked and write the same values again;
     * setNotificationSwitchChecked(false) never opens the app picker, because the picker opens
     * only when the switch is checked.
     */
    private final BroadcastReceiver resetSettingReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("IS_RESET_ALL_SETTING", false)) {
                AppPreferences.setFlashWhenScreenOn(MainActivity.this, false);
                AppPreferences.setFlashOnlyAtNight(MainActivity.this, false);
                AppPreferences.setBatteryLowPercent(MainActivity.this, 15);
                AppPreferences.setDndModeOn(MainActivity.this, false);
                AppPreferences.setDndStartTime(MainActivity.this, "00:00");
                AppPreferences.setDndEndTime(MainActivity.this, "00:00");
                AppPreferences.setCallerScreenStatus(MainActivity.this, false);
                AppPreferences.setNotificationForAppsOn(MainActivity.this, false);
                AppPreferences.setIncomingCallNotificationOn(MainActivity.this, true);
                incomingCallSwitch.setChecked(AppPreferences.isIncomingCallNotificationOn(MainActivity.this));
                setNotificationSwitchChecked(false);
                AppPreferences.setSpeedOnLength(MainActivity.this, 150);
                AppPreferences.setSpeedOffLength(MainActivity.this, 150);
                AppPreferences.setSpeedBlinkTimes(MainActivity.this, 10);
                // Maps milliseconds back to seek bar steps as (ms - 50) / 50, the inverse of the
                // listener's progress * 50 + 50; 150 ms gives step 2.
                onLengthSeekBar.setProgress((AppPreferences.getSpeedOnLength(MainActivity.this) - 50) / 50);
                onLengthTextView.setText(String.valueOf(AppPreferences.getSpeedOnLength(MainActivity.this)) + "ms");
                offLengthSeekBar.setProgress((AppPreferences.getSpeedOffLength(MainActivity.this) - 50) / 50);
                offLengthText.setText(String.valueOf(AppPreferences.getSpeedOffLength(MainActivity.this)) + "ms");
                // The blink count is stored as 1 to 40 and shown as progress minus one, so 10
                // times gives progress 9.
                blinkTimesSeekBar.setProgress(AppPreferences.getSpeedBlinkTimes(MainActivity.this) - 1);
                blinkTimesText.setText(String.valueOf(AppPreferences.getSpeedBlinkTimes(MainActivity.this)) + (AppPreferences.getSpeedBlinkTimes(MainActivity.this) == 1 ? " time" : " times"));
                AppPreferences.setNormalModeOn(MainActivity.this, true);
                AppPreferences.setVibrateModeOn(MainActivity.this, true);
                AppPreferences.setSilentModeOn(MainActivity.this, true);
                callerScreenThemeSwitch.setChecked(AppPreferences.isCallerScreenStatus(MainActivity.this));
            }
        }
    };
    private MyApplication app;


    /**
     * Exactly one of the enable prompt and the settings scroll is visible: true shows the
     * settings, false shows the prompt.
     */
    private void showMainContent(boolean flag) {
        if (flag) {
            enableLayout.setVisibility(View.GONE);
            mainContentScroll.setVisibility(View.VISIBLE);
        } else {
            enableLayout.setVisibility(View.VISIBLE);
            mainContentScroll.setVisibility(View.GONE);
        }
    }

    /**
     * Starting checks FlashHelper.isServiceRunning first, so calling this repeatedly never sends a
     * second start. Stopping cancels the boot-receiver alarm before stopping the service.
     */
    private void toggleFlashService(boolean start) {
        if (start) {
            if (!FlashHelper.isServiceRunning(this, BackgroundServiceA.class)) {
                startService(new Intent(MainActivity.this, BackgroundServiceA.class));
                return;
            }
            Log.d("StartFlashService", "onStartService Already Start : ");
            return;
        }
        alarmManager.cancel(bootReceiverIntent);
        stopService(new Intent(getApplicationContext(), BackgroundServiceA.class));

    }

    /**
     * Dims the notifications row to half opacity and disables it when off. setEnabled(false) keeps
     * the row's click listener, added later in onCreate, from firing, even though setting that
     * listener makes the row clickable again.
     */
    final void setNotificationAppsEnabled(boolean enabled) {
        if (enabled) {
            notificationAppsLayout.setAlpha(1.0f);
            notificationAppsLayout.setClickable(true);
            notificationAppsLayout.setEnabled(true);
            return;
        }
        notificationAppsLayout.setAlpha(0.5f);
        notificationAppsLayout.setClickable(false);
        notificationAppsLayout.setEnabled(false);
    }

    // Walks the user through the missing permissions one at a time and starts the flash service once all are granted.
    private void checkPermissions(boolean showPrompt) {
        // Ordinary devices need the runtime permissions, overlay permission and notification
        // listener. Devices for which isAggressiveOem is true also need auto-start. Each call
        // handles at most one missing step; the next step runs after the user returns, through
        // onActivityResult or onResume.
        if (!PermissionUtils.isAggressiveOem()) {
            // With everything granted, the service starts only if FlashHelper reports the main
            // flash as enabled.
            if (PermissionUtils.hasAllPermissions(this) && PermissionUtils.hasOverlayPermission(this) && PermissionUtils.isNotificationListenerEnabled(this)) {
                if (FlashHelper.isMainFlashEnabled(getApplicationContext())) {
                    flashOnResume = false;
                    toggleFlashService(true);
                }
            } else if (!PermissionUtils.hasOverlayPermission(this)) {
                PermissionUtils.requestOverlayPermission(this);
            } else if (PermissionUtils.hasOverlayPermission(this) && !PermissionUtils.isNotificationListenerEnabled(this) && permissionPromptPending) {
                permissionPromptPending = false;
                flashOnResume = false;
                if (showPrompt) {
                    PermissionUtils.showNotificationDialog(this);
                } else {
                    PermissionUtils.openNotificationListenerSettings(this);
                }
            }
        } else if (!PermissionUtils.hasAllPermissions(this) || !PermissionUtils.hasOverlayPermission(this) || !PermissionUtils.hasAutoStartPermission(this) || !PermissionUtils.isNotificationListenerEnabled(this)) {
            if (PermissionUtils.hasAutoStartPermission(this) && !PermissionUtils.hasOverlayPermission(this)) {
                flashOnResume = false;
                PermissionUtils.requestOverlayPermission(this);
            } else if (!PermissionUtils.hasAutoStartPermission(this)) {
                PermissionUtils.openAutoStartSettings(this);
            } else if (PermissionUtils.hasOverlayPermission(this) && !PermissionUtils.isNotificationListenerEnabled(this) && permissionPromptPending) {
                permissionPromptPending = false;
                flashOnResume = false;
                if (showPrompt) {
                    PermissionUtils.showNotificationDialog(this);
                } else {
                    PermissionUtils.openNotificationListenerSettings(this);
                }
            }
        } else if (FlashHelper.isMainFlashEnabled(getApplicationContext())) {
            flashOnResume = false;
            toggleFlashService(true);
        }
    }

    /**
     * Required by TimeRangePickerDialog.TimeRangeListener; the body is empty.
     */
    @Override
    public final void onTimeSet(int startHour, int startMinute, int endHour, int endMinute) {
    }

    /**
     * setChecked fires the switch listener only when the state changes. The listener saves the
     * preference and, when checked, opens SelectAppsActivity for request 23982. The direct
     * setNotificationAppsEnabled call updates the row even when the state did not change. onCreate
     * calls this before the listener is attached, so the initial sync saves nothing and opens
     * nothing.
     */
    public final void setNotificationSwitchChecked(boolean isChecked) {
        notificationAppsSwitch.setChecked(isChecked);
        setNotificationAppsEnabled(isChecked);
    }

    /**
     * Returning false leaves the tapped item unselected in the drawer. The drawer closes after
     * every item, including ids not listed here.
     */
    @Override
    public final boolean onNavigationItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.nav_mail_us:
                FlashHelper.sendFeedbackEmail(MainActivity.this);
                break;
            case R.id.nav_more_this_app:
                Intent intent = new Intent("android.intent.action.VIEW");
                StringBuilder sb = new StringBuilder();
                // Builds a market: URI that searches by the publisher name held in
                // FlashHelper.vendorName.
                sb.append("market://search?q=pub:");
                sb.append(FlashHelper.vendorName);
                intent.setData(Uri.parse(sb.toString()));
                startActivity(intent);
                break;
            case R.id.nav_privacy_policy:
                Intent intent2 = new Intent("android.intent.action.VIEW");
                StringBuilder sb2 = new StringBuilder();
                sb2.append("https://docs.google.com/document/d/PRIVACY_POLICY_DOCUMENT_ID/pub");
                intent2.setData(Uri.parse(sb2.toString()));
                startActivity(intent2);
                break;
            case R.id.nav_rate_this_app:
                // Opens this package's store page; if no app handles market: URIs, a toast is
                // shown instead.
                Uri marketUri = Uri.parse("market://details?id=" + getPackageName());
                Intent intent3 = new Intent("android.intent.action.VIEW", marketUri);
                try {
                    startActivity(intent3);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(this, " unable to find market app", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.nav_share_this_app:
                FlashHelper.shareApp(MainActivity.this);
                break;
            case R.id.setting:
                startActivity(new Intent(this, MoreFeatureActivity.class));
                break;
        }
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
        return false;
    }

    public final void openMoreFeatures() {
        startActivity(new Intent(this, MoreFeatureActivity.class));
    }

    @Override
    public final void disableDndIfUnset() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Uri data;
        Uri uri;
        Intent intent2;
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 23982) {
            // The picker reports IsEnabled. Even when it is true, the switch is checked only if
            // the system's listener setting actually lists this package.
            if (intent.getBooleanExtra("IsEnabled", false)) {
                String packageName = getPackageName();
                // The setting holds flattened component names joined by colons. For example,
                // "pkg.one/pkg.one.Listener:pkg.two/pkg.two.Listener" splits into two entries, and
                // each is unflattened. An empty or null value leaves listed false.
                String string = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
                boolean listed = false;
                if (!TextUtils.isEmpty(string)) {
                    String[] split = string.split(":");
                    int i = 0;
                    while (true) {
                        if (i >= split.length) {
                            break;
                        }
                        ComponentName componentName = ComponentName.unflattenFromString(split[i]);
                        // Only the package name is compared, so any listener component from this
                        // package counts as enabled.
                        if (componentName != null && TextUtils.equals(packageName, componentName.getPackageName())) {
                            listed = true;
                            break;
                        }
                        i++;
                    }
                }
                setNotificationSwitchChecked(listed);
            } else {
                // The setChecked(false) here also fires the switch listener when the switch was
                // on, which saves false to preferences.
                notificationAppsSwitch.setChecked(false);
                setNotificationAppsEnabled(false);
            }
        }
        // The overlay settings screen is judged by reading the permission again, not by
        // resultCode. On success the walk-through moves to the listener settings; otherwise an
        // explaining dialog is shown.
        if (requestCode == 10000) {
            if (PermissionUtils.hasOverlayPermission(this)) {
                PermissionUtils.openNotificationListenerSettings(this);
            } else {
                PermissionUtils.showOverlayDialog(this);
            }
        }
        // Request 2000 is the video pick started from the gallery dialog. If FileUtils cannot
        // resolve a file path, nothing happens and no message is shown.
        if (resultCode == RESULT_OK && requestCode == 2000) {
            Uri data2 = intent.getData();
            if (data2 == null) {
                Toast.makeText(this, R.string.toast_cannot_retrieve_selected_video, Toast.LENGTH_SHORT).show();
            } else if (FileUtils.getPath(this, data2) != null) {
                String videoPath = FileUtils.getPath(this, data2);
                Intent intent3 = new Intent(this, TrimmerActivity.class);
                intent3.putExtra("SelectedVideoUri", videoPath);
                startActivity(intent3);
            }
        } else {
            // Builds the crop request for the picked image with a free aspect ratio. The options
            // are validated before being packed. Source and options travel in a Bundle under the
            // "bundle" extra, and the crop is started for 203 so its result returns here.
            if (resultCode == RESULT_OK && requestCode == 2001) {
                data = intent.getData();
                CropImage.ActivityBuilder builder = new CropImage.ActivityBuilder(data);
                builder.options.fixAspectRatio = false;
                builder.options.validate();
                Intent intent4 = new Intent();
                intent4.setClass(this, CropImageActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("CROP_IMAGE_EXTRA_SOURCE", builder.source);
                bundle.putParcelable("CROP_IMAGE_EXTRA_OPTIONS", builder.options);
                intent4.putExtra("bundle", bundle);
                startActivityForResult(intent4, 203);
            } else if (requestCode == 203) {
                CropImage.ActivityResult activityResult = null;
                if (intent != null) {
                    activityResult = (CropImage.ActivityResult) intent.getParcelableExtra("CROP_IMAGE_EXTRA_RESULT");
                }
                // A successful crop opens the preview with the cropped file's path, ringtone
                // enabled and the set-theme button shown.
                if (resultCode == RESULT_OK) {
                    uri = activityResult.uri;
                    intent2 = new Intent(this, AnimationPreviewActivity.class);
                    intent2.putExtra("imagePath", uri.getPath());
                    intent2.putExtra("isDisableRingtone", false);
                    intent2.putExtra("isShowSetThemeBtn", true);
                    startActivity(intent2);
                } else if (resultCode == 204) {
                    Toast.makeText(this, R.string.toast_cannot_retrieve_selected_image, Toast.LENGTH_SHORT).show();
                }
            }
            // Back from app settings: if every runtime permission is now granted, the walk-through
            // continues with prompts shown; otherwise the settings dialog appears again.
            if (requestCode == 1003) {
                if (PermissionUtils.hasAllPermissions(this)) {
                    checkPermissions(true);
                } else {
                    PermissionUtils.showSettingsDialog(this);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; otherwise it shows the exit bottom sheet instead of
        // finishing directly.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else {
            ExitBottomSheet.newInstance().show(getSupportFragmentManager(), "ExitDialogBottomSheet");
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);
        app = (MyApplication) getApplication();
        final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Logs the ring stream volume; the value is not used otherwise.
        Log.d("getStramVolume", "onCreate: " + audioManager.getStreamVolume(AudioManager.STREAM_RING));
        ((AdView) findViewById(R.id.adView)).loadAd(new AdRequest.Builder().build());
        // The interstitial loads once here and is reloaded by the close handler after every
        // showing.
        this.interstitialAd = new InterstitialAd(this);
        this.interstitialAd.setAdUnitId(getString(R.string.admob_inter));
        final AdRequest adRequest = new AdRequest.Builder().build();
        this.interstitialAd.loadAd(adRequest);
        this.interstitialAd.setAdListener(new AdListener() {
            @Override
            public final void onAdClosed() {
                // Continues to More Features after the ad that stood in front of it is closed.
                if (MainActivity.this.moreFeatureRequestCode == 101) {
                    MainActivity.this.openMoreFeatures();
                }
                // Load a fresh interstitial for the next time
                MainActivity.this.interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
        moreFeatureLayout = (LinearLayout) findViewById(R.id.linMoreFeature);
        incomingCallSwitch = (SwitchCompat) findViewById(R.id.incomingCallSwitch);
        notificationAppsLayout = (LinearLayout) findViewById(R.id.linNotificationsForApps);
        notificationAppsSwitch = (SwitchCompat) findViewById(R.id.notificationForAppsSwitch);
        onLengthTextView = (TextView) findViewById(R.id.onLengthTextView);
        onLengthSeekBar = (SeekBar) findViewById(R.id.onLengthSeekBar);
        this.offLengthText = (TextView) findViewById(R.id.offLengthTextView);
        this.offLengthSeekBar = (SeekBar) findViewById(R.id.offLengthSeekBar);
        this.blinkTimesText = (TextView) findViewById(R.id.blinkTimesTextVie);
        blinkTimesSeekBar = (SeekBar) findViewById(R.id.blinkTimesSeekBar);
        startTestTextView = (TextView) findViewById(R.id.startTestTextView);
        callerThemeLayout = (LinearLayout) findViewById(R.id.linSelectCallerTheme);
        galleryThemeLayout = (LinearLayout) findViewById(R.id.linGallaryTheme);
        callerScreenThemeSwitch = (SwitchCompat) findViewById(R.id.callerScreenTheme);
        mainContentScroll = (ScrollView) findViewById(R.id.svMainContent);
        enableLayout = (LinearLayout) findViewById(R.id.linEnable);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        statusText = (TextView) findViewById(R.id.tvStatus);
        themeText = (TextView) findViewById(R.id.tvTheme);
        speedText = (TextView) findViewById(R.id.tvSpeed);
        incomingCallNotificationLayout = (LinearLayout) findViewById(R.id.linIncomingCallNotification);
        callerScreenStatusLayout = (LinearLayout) findViewById(R.id.linCallerScreenStatus);
        setSupportActionBar(toolbar);
        statusText.setTypeface(FlashHelper.getRobotoMediumFont(this));
        themeText.setTypeface(FlashHelper.getRobotoMediumFont(this));
        speedText.setTypeface(FlashHelper.getRobotoMediumFont(this));
        // Called before the notifications switch gets its listener, so this only syncs the UI.
        setNotificationSwitchChecked(AppPreferences.isNotificationForAppsOn(this));
        incomingCallSwitch.setChecked(AppPreferences.isIncomingCallNotificationOn(this));
        // A maximum of 19 gives 20 steps of 50 ms: step 0 is 50 ms and step 19 is 1000 ms.
        onLengthSeekBar.setMax(19);
        // Integer division rounds a stored value down to a step; 175 ms gives (175 - 50) / 50 = 2,
        // which is shown as the 150 ms position while the label still reads 175ms.
        onLengthSeekBar.setProgress((AppPreferences.getSpeedOnLength(this) - 50) / 50);
        onLengthTextView.setText(String.valueOf(AppPreferences.getSpeedOnLength(this)) + "ms");
        offLengthSeekBar.setMax(19);
        offLengthSeekBar.setProgress((AppPreferences.getSpeedOffLength(this) - 50) / 50);
        offLengthText.setText(String.valueOf(AppPreferences.getSpeedOffLength(this)) + "ms");
        // A maximum of 39 allows 1 to 40 blinks.
        blinkTimesSeekBar.setMax(39);
        blinkTimesSeekBar.setProgress(AppPreferences.getSpeedBlinkTimes(this) - 1);
        StringBuilder sb = new StringBuilder();
        sb.append(String.valueOf(AppPreferences.getSpeedBlinkTimes(this)));
        sb.append(AppPreferences.getSpeedBlinkTimes(this) == 1 ? " time" : " times");
        blinkTimesText.setText(sb.toString());
        // Same effect as setting the switch to the stored caller screen status.
        if (AppPreferences.isCallerScreenStatus(this)) {
            callerScreenThemeSwitch.setChecked(true);
        } else {
            callerScreenThemeSwitch.setChecked(false);
        }
        try {
            alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            // Built once so that toggleFlashService can cancel an alarm with an equal
            // PendingIntent, meaning the same receiver component, request code 0 and flags. A
            // failure here leaves both fields null.
            bootReceiverIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, BootCompleteReceiver.class), PendingIntent.FLAG_IMMUTABLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Unregistered in onDestroy through the same LocalBroadcastManager.
        LocalBroadcastManager.getInstance(this).registerReceiver(resetSettingReceiver, new IntentFilter(RESETSETTING));
        // Tapping the row toggles the incoming call switch. When turning it on, the row first
        // reapplies the notifications row state from that row's own switch.
        incomingCallNotificationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (incomingCallSwitch.isChecked()) {
                    incomingCallSwitch.setChecked(false);
                } else {
                    setNotificationAppsEnabled(notificationAppsSwitch.isChecked());
                    incomingCallSwitch.setChecked(true);
                }
            }
        });
        // Tapping the row flips the caller screen switch, whose listener saves the new value.
        callerScreenStatusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                callerScreenThemeSwitch.setChecked(!callerScreenThemeSwitch.isChecked());
            }
        });
        // When an interstitial is loaded, it is shown and More Features opens from onAdClosed;
        // otherwise More Features opens at once.
        moreFeatureLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                MainActivity.this.moreFeatureRequestCode = 101;
                if (MainActivity.this.interstitialAd == null || !MainActivity.this.interstitialAd.isLoaded()) {
                    MainActivity.this.openMoreFeatures();
                } else {
                    MainActivity.this.interstitialAd.show();
                }
            }
        });
        // Opens the app picker for 23982; the row only reacts while setNotificationAppsEnabled has
        // it enabled.
        notificationAppsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, SelectAppsActivity.class);
                startActivityForResult(intent, 23982);
            }
        });
        incomingCallSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                AppPreferences.setIncomingCallNotificationOn(MainActivity.this, isChecked);
            }
        });
        // Turning the switch on saves it, enables the row and opens the picker. The 23982 result
        // can then turn the switch off again if the listener is not enabled.
        notificationAppsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                AppPreferences.setNotificationForAppsOn(MainActivity.this, isChecked);
                setNotificationAppsEnabled(isChecked);
                if (isChecked) {
                    Intent intent = new Intent(MainActivity.this, SelectAppsActivity.class);
                    startActivityForResult(intent, 23982);
                }
            }
        });
        onLengthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The fromUser guard keeps programmatic setProgress calls, such as those from the
                // reset receiver, from saving values; step 2 saves 2 * 50 + 50 = 150 ms.
                if (fromUser) {
                    int length = (progress * 50) + 50;
                    onLengthTextView.setText(String.valueOf(length) + "ms");
                    AppPreferences.setSpeedOnLength(MainActivity.this, length);
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        offLengthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Same mapping as the on-length bar: step 5 saves 300 ms.
                    int length = (progress * 50) + 50;
                    offLengthText.setText(String.valueOf(length) + "ms");
                    AppPreferences.setSpeedOffLength(MainActivity.this, length);
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        blinkTimesSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Progress 0 is shown as "1 time" and progress 9 as "10 times"; the stored
                    // value is progress plus one.
                    int blinkTimes = progress + 1;
                    StringBuilder sb = new StringBuilder();
                    sb.append(String.valueOf(blinkTimes));
                    sb.append(progress == 0 ? " time" : " times");
                    blinkTimesText.setText(sb.toString());
                    AppPreferences.setSpeedBlinkTimes(MainActivity.this, blinkTimes);
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The label doubles as the test state. If it matches start_test, ignoring case, a start
        // action is broadcast and the label changes to stop_test; any other label broadcasts the
        // end action and restores start_test. Both go out as global broadcasts through the
        // application context.
        startTestTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (startTestTextView.getText().toString().equalsIgnoreCase(getApplicationContext().getResources().getString(R.string.start_test))) {
                    getApplicationContext().sendBroadcast(new Intent("ENABLE_MANAGER_START_TEST_ACTION"));
                    startTestTextView.setText(getApplicationContext().getResources().getString(R.string.stop_test));
                    return;
                }
                getApplicationContext().sendBroadcast(new Intent("ENABLE_MANAGER_END_TEST_ACTION"));
                startTestTextView.setText(getApplicationContext().getResources().getString(R.string.start_test));
            }
        });
        // Combines the system PHONE_STATE broadcast with the two app notification actions.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.PHONE_STATE");
        intentFilter.addAction(APP_NOTIFICATION_START_ACTION);
        intentFilter.addAction(APP_NOTIFICATION_END_ACTION);
        // Disables the test button while a call is ringing or an app notification is flashing
        phoneStateReceiver = new BroadcastReceiver() {
            // Separate flags record whether a call or a notification disabled the button, so each
            // end event re-enables it only if its own start event disabled it; a notification end
            // with no earlier start does nothing.
            boolean buttonHiddenForCall = false;
            boolean buttonHiddenForNotification = false;

            @Override
            public final void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The label resets to start_test and the button is dimmed and disabled while the
                // notification flashes.
                if (action.equalsIgnoreCase(APP_NOTIFICATION_START_ACTION)) {
                    buttonHiddenForNotification = true;
                    startTestTextView.setText(context.getResources().getString(R.string.start_test));
                    startTestTextView.setAlpha(0.5f);
                    startTestTextView.setClickable(false);
                    startTestTextView.setEnabled(false);
                } else if (action.equalsIgnoreCase(APP_NOTIFICATION_END_ACTION)) {
                    if (buttonHiddenForNotification) {
                        startTestTextView.setAlpha(1.0f);
                        startTestTextView.setClickable(true);
                        startTestTextView.setEnabled(true);
                        buttonHiddenForNotification = false;
                    }
                } else if (((TelephonyManager) context.getSystemService(TELEPHONY_SERVICE)).getCallState() != TelephonyManager.CALL_STATE_RINGING) {
                    if (buttonHiddenForCall) {
                        startTestTextView.setAlpha(1.0f);
                        startTestTextView.setClickable(true);
                        startTestTextView.setEnabled(true);
                        buttonHiddenForCall = false;
                    }
                } else if (FlashHelper.canFlash(context)) {
                    startTestTextView.setText(context.getResources().getString(R.string.start_test));
                    startTestTextView.setAlpha(0.5f);
                    startTestTextView.setClickable(false);
                    startTestTextView.setEnabled(false);
                    buttonHiddenForCall = true;
                }
            }
        };
        // Registered on the application context rather than the activity, which is why onDestroy
        // unregisters it from that same context.
        getApplicationContext().registerReceiver(phoneStateReceiver, intentFilter);
        callerThemeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, CallerScreenThemeActivity.class);
                startActivity(intent);
            }
        });
        galleryThemeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Builds a chooser dialog with two options. Each option dismisses the dialog and
                // starts an ACTION_PICK for its MIME type: video for 2000, image for 2001.
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                View dialogView = inflater.inflate(R.layout.dialog_select_theme_from_gallery, null);
                builder.setView(dialogView);
                final Dialog dialog = builder.create();
                // A transparent window background lets only the inflated layout's own background
                // show.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                ConstraintLayout videosOption = (ConstraintLayout) dialogView.findViewById(R.id.constraintVideos);
                ConstraintLayout imagesOption = (ConstraintLayout) dialogView.findViewById(R.id.constraintImages);
                ((TextView) dialogView.findViewById(R.id.tvSelectTheme)).setTypeface(FlashHelper.getRobotoMediumFont(MainActivity.this));
                videosOption.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        dialog.dismiss();
                        Intent intent = new Intent();
                        intent.setType("video/*");
                        intent.setAction("android.intent.action.PICK");
                        startActivityForResult(intent, 2000);
                    }
                });
                imagesOption.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        dialog.dismiss();
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction("android.intent.action.PICK");
                        startActivityForResult(intent, 2001);
                    }
                });
                dialog.show();
            }
        });
        // Saves the caller screen status on every change, including those made by row taps and the
        // reset receiver.
        callerScreenThemeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                AppPreferences.setCallerScreenStatus(MainActivity.this, isChecked);
            }
        });
        // The drawer callbacks only call super; the toggle itself draws the toolbar's drawer
        // indicator.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public final void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
            }

            @Override
            public final void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        // Sync the toggle's indicator with the current drawer state
        drawerToggle.syncState();
        navigationView.setNavigationItemSelectedListener(this);
        // FlashHelper.toggleDnd runs on every creation of this activity.
        FlashHelper.toggleDnd(this);
        // With the runtime permissions already granted, the walk-through goes on without the
        // listener dialog. On API 23 and up, missing ones are requested and answered in
        // onRequestPermissionsResult; below 23 they are granted at install, so the walk-through
        // continues directly.
        if (PermissionUtils.hasAllPermissions(this)) {
            checkPermissions(false);
            return;
        }
        if (Build.VERSION.SDK_INT >= 23) {
            PermissionUtils.askAppPermission(this);
        } else {
            checkPermissions(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        MenuItem switchItem = menu.findItem(R.id.myswitch);
        switchItem.setActionView(R.layout.switch_layout);
        final SwitchCompat switchCompat = (SwitchCompat) switchItem.getActionView().findViewById(R.id.switchForActionBar);
        switchCompat.setChecked(AppPreferences.isMainFlashNotificationOn(MainActivity.this));
        showMainContent(switchCompat.isChecked());
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Turning the master switch on or off saves the main flag and sets caller screen
                // status to the same value, then starts or stops the service and swaps the visible
                // content.
                AppPreferences.setMainFlashNotificationOn(MainActivity.this, isChecked);
                AppPreferences.setCallerScreenStatus(MainActivity.this, isChecked);
                toggleFlashService(isChecked);
                showMainContent(switchCompat.isChecked());
            }
        });
        // The enable prompt's button turns the master switch on; if it was off, the switch
        // listener already starts the service and shows content. The explicit calls after it
        // repeat that work, and the running check in toggleFlashService keeps the service from
        // being started twice.
        if (enableLayout != null) {
            enableLayout.findViewById(R.id.tvEnable).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    switchCompat.setChecked(true);
                    AppPreferences.setMainFlashNotificationOn(MainActivity.this, true);
                    if (FlashHelper.isMainFlashEnabled(MainActivity.this)) {
                        toggleFlashService(true);
                    }
                    showMainContent(true);
                }
            });
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // Ends any running flash test before the receivers go away. Each receiver is unregistered
        // from the same manager or context used to register it.
        sendBroadcast(new Intent("ENABLE_MANAGER_END_TEST_ACTION"));
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resetSettingReceiver);
        getApplicationContext().unregisterReceiver(phoneStateReceiver);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Records whether only the notification listener is still missing, so the next
        // checkPermissions pass offers the listener prompt once.
        permissionPromptPending = PermissionUtils.hasOverlayPermission(this) && !PermissionUtils.isNotificationListenerEnabled(this);
    }

    @Override
    public void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Checks the requested permissions in order and stops at the first decision. A granted
        // entry moves on only if all permissions are now held. A denied entry with a rationale
        // shows the permission dialog, and one without shows the settings dialog. For example,
        // with A granted and B denied with a rationale, A does not finish the set, so B shows the
        // permission dialog.
        int length = permissions.length;
        int i = 0;
        while (i < length) {
            if (ActivityCompat.checkSelfPermission(this, permissions[i]) == PackageManager.PERMISSION_GRANTED) {
                if (PermissionUtils.hasAllPermissions(this)) {
                    checkPermissions(false);
                    return;
                }
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                PermissionUtils.showPermissionDialog(this);
                return;
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                PermissionUtils.showSettingsDialog(this);
                return;
            }
            i++;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs the walk-through again, with prompts shown, only while flashOnResume is set.
        if (flashOnResume) {
            checkPermissions(true);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.d("WindowFocus", "onWindowFocusChanged: " + String.valueOf(hasFocus));
        // Clearing FLAG_FULLSCREEN every time focus returns brings the status bar back, for
        // example after a screen that hid it.
        if (hasFocus) {
            // Clearing FLAG_FULLSCREEN whenever the window gains focus brings the status bar back.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
