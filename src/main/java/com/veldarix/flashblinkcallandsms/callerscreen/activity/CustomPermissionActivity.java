/*
 * Shows a full-screen translucent tutorial whose button opens a startup-permission settings screen
 * named by the launching intent, then records HasAutoStartPermission and closes. The intent
 * supplies a ComponentName under "PACKAGE" and a manufacturer string under "MANUFACTURER". When
 * that string matches targetManufacturer, three fixed settings screens are tried in order before
 * falling back to the app's details settings. Any other manufacturer launches the given component,
 * with the same fallback. While the screen is open, an animator set fades in the views, slides the
 * hand into place and flips the switch on.
 */
package com.veldarix.flashblinkcallandsms.callerscreen.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.veldarix.flashblinkcallandsms.R;
import com.veldarix.flashblinkcallandsms.activities.MainActivity;
import com.veldarix.flashblinkcallandsms.commons.PreferenceHelper;

public class CustomPermissionActivity extends AppCompatActivity {
    SwitchCompat tutorialSwitch;
    ImageView handImage;
    Button gotItButton;
    PreferenceHelper prefsManager;
    private TextView nameText;
    private AnimatorSet animatorSet;

    /**
     * Both fields are read from the launching intent only when the button is tapped, not in
     * onCreate.
     */
    ComponentName targetComponent = null;
    String manufacturer = null;
    /**
     * Compared case-insensitively with the MANUFACTURER extra to decide between the fixed list of
     * screens and the intent's own component.
     */
    private final String targetManufacturer = "oppo";

    /**
     * Back is swallowed, so the button is the only way to leave this screen.
     */
    @Override
    public void onBackPressed() {

    }


    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("OpenCustomPermission", "onCreate: ");
        // Translucent status and navigation bars let the tutorial layout draw behind the system
        // bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window w = getWindow();
            w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        setContentView(R.layout.tutorial_activity);
        prefsManager = PreferenceHelper.getPreferences(this);
        tutorialSwitch = (SwitchCompat) findViewById(R.id.scSwitchTut);
        handImage = (ImageView) findViewById(R.id.ivImageHand);
        gotItButton = (Button) findViewById(R.id.btnGotIt);
        nameText = (TextView) findViewById(R.id.tvName);
        gotItButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                    Intent intent = getIntent();

                    targetComponent = intent.getParcelableExtra("PACKAGE");
                    manufacturer = intent.getStringExtra("MANUFACTURER");

                    Log.d("Manufacturer", "onClick: " + manufacturer);

                    // The static flag on MainActivity is set before any screen opens, even when no
                    // component is supplied.
                    MainActivity.flashOnResume = true;

                    // With no component nothing is launched, yet the flag below is still saved and
                    // the screen closes.
                    if (targetComponent != null) {
                        // A component with a null MANUFACTURER throws here. The outer catch logs
                        // it, and the screen stays open without saving the flag.
                        if (manufacturer.equalsIgnoreCase(targetManufacturer)) {
                            Log.d("Manufacturer", "onClick Auto Start OPPO: ");
                            // Each candidate is tried in turn. launchComponent rethrows when a
                            // screen cannot start, which moves control into the next catch, and
                            // the app's own details settings are the last resort.
                            try {
                                launchComponent(CustomPermissionActivity.this, "com.color.safecenter", "com.color.safecenter.permission.startup.StartupAppListActivity");

                            } catch (Exception e2) {
                                e2.printStackTrace();
                                try {
                                    launchComponent(CustomPermissionActivity.this, "com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity");
                                } catch (Exception e6) {
                                    e6.printStackTrace();
                                    try {
                                        launchComponent(CustomPermissionActivity.this, "com.color.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity");
                                    } catch (Exception e7) {
                                        e7.printStackTrace();
                                        try {
                                            //start detail setting
                                            Intent intents = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                                                    Uri.parse("package:" + getPackageName()));
                                            intents.addCategory(Intent.CATEGORY_DEFAULT);
                                            startActivity(intents);
                                        } catch (Exception e8) {

                                            e8.printStackTrace();
                                        }
                                    }
                                }
                            }
                        } else {

                            // A screen that this device lacks gives way to the app details settings.
                            Intent startIntent = new Intent();
                            startIntent.setComponent(targetComponent);
                            try {
                                startActivity(startIntent);
                            } catch (Exception e3) {
                                startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + getPackageName())));
                            }
                        }
                    } else {
                        Log.d("Manufacturer", "onClick Component Null: ");

                    }


                    // commit writes synchronously, so the flag is stored before finish runs. It is
                    // set whether or not any settings screen actually opened.
                    SharedPreferences.Editor edit = prefsManager.prefs.edit();
                    edit.putBoolean("HasAutoStartPermission", true);
                    edit.commit();

                    finish();

                } catch (Exception e) {
                    Log.d("AutoStartPermException", "onClick: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });

        handImage.setAlpha(0f);
        tutorialSwitch.setAlpha(0f);
        nameText.setAlpha(0f);
        // Converts 125 dp to pixels, rounding by adding 0.5 before truncation. At density 2.0, 125
        // * 2 + 0.5 = 250.5 truncates to 250, so the hand starts 250 px low and 125 px left.
        int pixelOffset = (int) (125 * getResources().getDisplayMetrics().density + 0.5f);
        handImage.setTranslationY(pixelOffset);
        handImage.setTranslationX(-pixelOffset / 2);

        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(handImage, "alpha", 1f);
        ObjectAnimator fadeIn2 = ObjectAnimator.ofFloat(nameText, "alpha", 1f);
        ObjectAnimator fadeIn3 = ObjectAnimator.ofFloat(tutorialSwitch, "alpha", 1f);
        fadeIn.setDuration(250);
        fadeIn2.setDuration(250);
        fadeIn3.setDuration(250);

        ObjectAnimator translationY = ObjectAnimator.ofFloat(handImage, "translationY", 0f);
        ObjectAnimator translationX = ObjectAnimator.ofFloat(handImage, "translationX", 0f);
        ObjectAnimator rotationX = ObjectAnimator.ofFloat(this, "rotationX", -60f, 0f);
        translationY.setDuration(600);
        translationX.setDuration(600);
        rotationX.setDuration(600);

        rotationX.setInterpolator(new AccelerateInterpolator());

        // The five animators run together after a 700 ms delay. The fades last 250 ms and the
        // hand's slide back to zero offset lasts 600 ms, so the set ends about 1300 ms after
        // start().
        animatorSet = new AnimatorSet();
        animatorSet.playTogether(fadeIn3, fadeIn2, fadeIn, translationY, translationX);
        animatorSet.setStartDelay(700);
        // The switch is shown off as the hand appears and flips on when the set ends, acting out
        // the toggle.
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                tutorialSwitch.setChecked(false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                tutorialSwitch.setChecked(true);

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                tutorialSwitch.setChecked(false);
            }
        });
        animatorSet.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Zero for both animation resources turns off the transition when this activity leaves the
        // foreground.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Prints and rethrows any failure, such as the ActivityNotFoundException for a component that
     * this device lacks, so the caller's own catch can try the next screen.
     */
    private static void launchComponent(Context context, String pkg, String cls) {
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(pkg, cls));
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
}
