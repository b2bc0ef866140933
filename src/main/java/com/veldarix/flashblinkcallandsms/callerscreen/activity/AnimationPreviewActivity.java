/*
 * Shows a full-screen preview of an incoming-call theme. A contact name and number appear with
 * bouncing accept and decline buttons over either a looping video or a still image, and the
 * videoPath extra picks which: non-null means video, null means image. Tapping the set-theme
 * button stores the theme for all contacts through setThemeAndFinish, sometimes after an
 * interstitial ad. It can instead store the theme for numbers that ContactList hands back to
 * onActivityResult. Each storage path writes different preference keys in video and image mode,
 * and pendingAction ties the tap to the ad listener so saving waits until the ad closes.
 */
package com.veldarix.flashblinkcallandsms.callerscreen.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.veldarix.flashblinkcallandsms.R;
import com.veldarix.flashblinkcallandsms.adapter.ThemeAdapter;
import com.veldarix.flashblinkcallandsms.commons.RoundCornerImageView;
import com.veldarix.flashblinkcallandsms.commons.VideoStatusPrefs;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

/**
 * Serves as its own completion listener, which loops the video, and as the click listener for the
 * accept, decline and set-theme buttons.
 */
public class AnimationPreviewActivity extends Activity implements MediaPlayer.OnCompletionListener, View.OnClickListener {

    ImageView declineButton, acceptButton, setThemeButton;
    RoundCornerImageView photoImage;
    VideoView videoView;
    TextView nameText, numberText;
    String videoPath = "";
    /**
     * Request code for ContactList; onActivityResult only handles a RESULT_OK that carries this
     * code.
     */
    int contactRequestCode = 101;
    private String contactName = "";
    private String contactNumber = "";
    private ImageView previewImage;
    VideoStatusPrefs prefs;
    String imagePath = "";
    private boolean showSetThemeButton = true;
    private LinearLayout setThemeLayout;
    InterstitialAd interstitialAd;
    int pendingAction; // 105 while the theme is waiting to be set from the ad listener

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_theme);

        // Hides the status bar so the preview covers the whole screen like a real incoming call.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Pre-load interstitial ad
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.admob_inter));
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
        // The listener only acts when pendingAction is 105, so it does nothing until
        // showAdThenSetTheme has run. It reloads an ad each time onAdClosed() runs so the next tap
        // can show one.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Perform the pending operation, if any
                if (pendingAction == 105 ) { // setTheme
                    // Set theme for all contacts
                    setThemeAndFinish();
                }
                // Load next ad for future use
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(adRequest);
            }
        });

        videoView = findViewById(R.id.video);
        photoImage = findViewById(R.id.photoIV);
        nameText = findViewById(R.id.nameTV);
        numberText = findViewById(R.id.numberTV);
        acceptButton = findViewById(R.id.accept);
        declineButton = findViewById(R.id.decline);
        setThemeButton = findViewById(R.id.setTheme);
        previewImage = findViewById(R.id.previewImage);
        setThemeLayout = findViewById(R.id.linSetThemeBtn);

        // An absent videoPath extra leaves null and selects image mode. An empty string instead
        // selects the bundled theme video further down.
        videoPath = getIntent().getStringExtra("videoPath");
        imagePath = getIntent().getStringExtra("imagePath");
        if (getIntent().getStringExtra("number") != null) {
            contactNumber = getIntent().getStringExtra("number");
        }

        if (getIntent().getStringExtra("name") != null) {
            contactName = getIntent().getStringExtra("name");
        }

        // Fetches the default ringtone and calls stop on it when the caller asks for the ringtone
        // to be disabled.
        if (getIntent().getBooleanExtra("isDisableRingtone", false)) {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.stop();
        }

        // Defaults to false, so the set-theme row stays hidden unless the starting intent requests
        // it.
        showSetThemeButton = getIntent().getBooleanExtra("isShowSetThemeBtn", false);
        if (showSetThemeButton) {
            setThemeLayout.setVisibility(View.VISIBLE);
        } else {
            setThemeLayout.setVisibility(View.GONE);
        }

        prefs = new VideoStatusPrefs(this);

        // Missing extras are shown as fixed placeholder labels rather than blank text.
        if (contactNumber.isEmpty()) {
            numberText.setText("UnKnown");
        } else {
            numberText.setText(contactNumber);
        }

        if (contactName.isEmpty()) {
            nameText.setText("Number");
        } else {
            nameText.setText(contactName);
        }

        if (videoPath != null) {
            videoView.setVisibility(View.VISIBLE);
            previewImage.setVisibility(View.GONE);
            if (videoPath.equals("")) {
                // Builds a raw-resource URI from the shared themeVideos array. For example,
                // selectedTheme 2 picks R.raw.video_3, so selectedTheme must stay within 0 to 5.
                videoPath = "android.resource://" + getPackageName() + "/" + CallerScreenThemeActivity.themeVideos[ThemeAdapter.selectedTheme];
            }
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    Log.d("VideoViewPrepare", "onPrepared: ");
                }
            });
            videoView.setVideoPath(videoPath);
            videoView.start();
            // Completion restarts playback in onCompletion, so the preview video loops.
            videoView.setOnCompletionListener(this);
        } else {
            videoView.setVisibility(View.GONE);
            previewImage.setVisibility(View.VISIBLE);
            // Image mode: the video view is hidden and Glide loads imagePath into the preview.
            Glide.with(this).load(imagePath).into(previewImage);
        }
        Animation myAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);
        acceptButton.startAnimation(myAnim);
        declineButton.startAnimation(myAnim);
        // Makes the photo a square of 324/1080 of the screen width. A 1080 px wide screen gives
        // 324, and 720 gives 216; multiplying before dividing keeps integer precision.
        photoImage.setLayoutParams(new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * 324 / 1080, getResources().getDisplayMetrics().widthPixels * 324 / 1080));

        acceptButton.setOnClickListener(this);
        declineButton.setOnClickListener(this);
        setThemeButton.setOnClickListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the video paused in onPause if it is not already playing.
        if (!videoView.isPlaying()) {
            if (videoView != null) {
                videoView.start();
            }
        }
    }

    public void onCompletion(MediaPlayer mp) {
        videoView.start();
    }

    public void onClick(View view) {
        // Accept and decline only close the preview; neither stores anything.
        switch (view.getId()) {
            case R.id.accept:
                onBackPressed();
                break;
            case R.id.decline:
                onBackPressed();
                break;
            case R.id.setTheme:
                // On API 28 and above the contact-choice dialog is skipped and the theme goes
                // straight to all contacts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    videoView.pause();
                    showAdThenSetTheme();
                } else {
                    // Below API 28 a dialog lets the user apply the theme to all contacts or to
                    // chosen individuals.
                    final Dialog dialog = new Dialog(AnimationPreviewActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_contact);
                    try {
                        // A null dialog window is caught so the dialog still shows, just without
                        // the transparent background.
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    LinearLayout loutAnIndividual = (LinearLayout) dialog.findViewById(R.id.loutAnIndividual);
                    LinearLayout loutAllContacts = (LinearLayout) dialog.findViewById(R.id.loutAllContacts);

                    loutAllContacts.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            try {
                                // Pause video before showing ad
                                videoView.pause();
                                showAdThenSetTheme();
                                dialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    loutAnIndividual.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                Intent intent;
                                // Passes the video path in video mode, else the image path, under
                                // the same SetVideoURI extra.
                                if (videoPath != null) {
                                    intent = new Intent(AnimationPreviewActivity.this, ContactList.class).putExtra("SetVideoURI", videoPath);
                                    startActivityForResult(intent, contactRequestCode);
                                } else {
                                    intent = new Intent(AnimationPreviewActivity.this, ContactList.class).putExtra("SetVideoURI", imagePath);
                                    startActivityForResult(intent, contactRequestCode);
                                }
                                dialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    dialog.show();
                }
                break;
        }
    }

    /**
     * Shows an interstitial ad before performing setTheme action.
     * setThemeAndFinish() is then called from the ad listener.
     */
    final void showAdThenSetTheme() {
        // Set before the ad is shown, so the listener knows to apply the theme when onAdClosed()
        // runs.
        pendingAction = 105;
        // The ad is shown only when one has loaded; pendingAction is already set, so closing it
        // triggers the save.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            // Otherwise perform the action directly
            setThemeAndFinish();
        }
    }

    /**
     * Performs the actual theme setting logic
     */
    public final void setThemeAndFinish() {
        try {
            // Video mode records the theme under videouri, while image mode uses imageThemeUri.
            // Both modes set the same all-contacts flag and type key.
            if (videoPath != null) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                }
                prefs.putBoolean("checkAllConService", true);
                prefs.putString("checkAllConServiceType", "Video");
                prefs.putString("videouri", videoPath);
                // Reports RESULT_OK to whichever activity started this one, then closes.
                setResult(Activity.RESULT_OK);
                Toast.makeText(this, "Theme set Successfully", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                prefs.putBoolean("checkAllConService", true);
                prefs.putString("checkAllConServiceType", "Image");
                prefs.putString("imageThemeUri", imagePath);
                setResult(Activity.RESULT_OK);
                Toast.makeText(this, "Theme set Successfully", Toast.LENGTH_SHORT).show();
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On RESULT_CANCELED in video mode the preview is reloaded and restarted. In image mode
        // nothing happens and the activity stays open.
        if (resultCode == RESULT_CANCELED) {
            if (videoPath != null) {
                videoView.setVideoPath(videoPath);
                videoView.start();
                videoView.setOnCompletionListener(this);
                Log.d("Tag", "Result Cancelled");
                return;
            }
        } else if (resultCode == RESULT_OK && requestCode == contactRequestCode) {
            SharedPreferences.Editor edit = getSharedPreferences("VideoSave", MODE_PRIVATE).edit();
            // Choosing all contacts clears every per-number entry in VideoSave before the
            // all-contacts theme is stored.
            if (data.getExtras() != null && data.getExtras().getBoolean("CheckAllSelect")) {
                edit.clear();
                edit.apply();
                setThemeAndFinish();
            } else {
                // Data_V holds the picked phone numbers. If it is null, nothing is stored and the
                // activity stays open.
                ArrayList<String> selectedNumber = (ArrayList<String>) data.getSerializableExtra("Data_V");
                if (selectedNumber != null) {
                    for (int i = 0; i < selectedNumber.size(); i++) {
                        String number = selectedNumber.get(i);
                        Log.d("SelectedContact", "Number=>" + number);
                        if (videoPath != null) {
                            // A 10-character number gains the "+91" prefix, making it 13
                            // characters; any other length is stored unchanged.
                            if (number.length() == 10) {
                                number = "+91" + number;
                            }
                            this.prefs.putString(number, videoPath);
                            this.prefs.putString("singleContactVideoPath", videoPath);
                            this.prefs.putString(number, "Video");
                            // VideoSave maps each number to the theme path, and the shared editor
                            // is applied on every pass of the loop.
                            edit.putString(number, videoPath);
                        } else {
                            if (number.length() == 10) {
                                number = "+91" + number;
                            }
                            this.prefs.putString(number, imagePath);
                            this.prefs.putString("singleContactVideoPath", imagePath);
                            this.prefs.putString(number, "Image");
                            edit.putString(number, imagePath);
                        }
                        edit.apply();
                        edit.commit();
                    }
                    // No setResult is called here, so the starting activity receives the default
                    // RESULT_CANCELED.
                    finish();
                }
            }
        }
    }
}
