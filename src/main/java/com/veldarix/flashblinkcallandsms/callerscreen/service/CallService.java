/*
 * Shows a full-screen incoming-call overlay for a ringing start intent when the caller-screen
 * setting is on. The overlay has the contact name, a theme video or image chosen per number or
 * globally, and accept and decline buttons; a flash blink loop starts 200 ms later if it is
 * enabled. onCreate saves the current ringer state and mutes the stream; onDestroy restores the
 * ringer, stops the flash, removes the overlay and releases the player. Accept presses
 * headset-hook by several routes and reject ends the call through TelecomManager or reflection,
 * and both then stop the service. The flags torchOn and flashStopped and the camera fields are
 * shared between the blink thread and the UI-thread listeners.
 */
package com.veldarix.flashblinkcallandsms.callerscreen.service;

import android.Manifest;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.telecom.TelecomManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;

import com.veldarix.flashblinkcallandsms.R;
import com.veldarix.flashblinkcallandsms.commons.AppPreferences;
import com.veldarix.flashblinkcallandsms.commons.FlashHelper;
import com.veldarix.flashblinkcallandsms.commons.PreferenceHelper;
import com.veldarix.flashblinkcallandsms.commons.VideoStatusPrefs;
import com.veldarix.flashblinkcallandsms.services.NotificationListenerExampleService;
import com.bumptech.glide.Glide;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * Works only as a started service, and each instance handles at most one call through the
 * handlingCall flag. It registers itself as the surface callback so that playback starts once the
 * overlay surface exists.
 */
public class CallService extends Service implements SurfaceHolder.Callback {
    RelativeLayout incomingLayout;
    SurfaceView surfaceView;
    SurfaceHolder surfaceHolder;
    MediaPlayer mediaPlayer;
    /**
     * Chosen in setupIncomingMedia and read later by surfaceCreated as the MediaPlayer data
     * source, so it must be set before the overlay is attached.
     */
    String videoPath;
    /**
     * Set when the matched theme is not a video; with videoPath still null, the overlay shows this
     * image instead of any video.
     */
    String imageUri = null;
    /**
     * Taken from the start intent; setupIncomingMedia may rewrite it in place with a +91 prefix.
     */
    String incomingNumber = "";
    /**
     * Set to this service in onCreate; inner tasks use it for lookups, preferences and intents.
     */
    Context context;
    /**
     * Whether the flash is lit right now; the blink loop inverts it on each pass and the turn-off
     * helpers clear it.
     */
    boolean torchOn = false;
    /**
     * Set by stopFlashing and checked by the blink loop on each pass; nothing here sets it back to
     * false.
     */
    public boolean flashStopped = false;
    /**
     * The overlay root added to the window manager; when it is non-null, onDestroy removes it.
     */
    View views;
    WindowManager windowManager;
    WindowManager.LayoutParams params;
    /**
     * MyPrefs holds the flash switch and the flashspeed delay that the blink thread reads.
     */
    SharedPreferences prefs;
    private PreferenceHelper appPrefs;
    /**
     * Theme settings hold the per-number theme type and the all-contacts theme values.
     */
    VideoStatusPrefs settings;
    AudioManager audioManager;
    /**
     * The legacy camera, used below API 23 or when camManager is null; openCamera sets it together
     * with camParams.
     */
    Camera camera;
    Camera.Parameters camParams;
    /**
     * Camera2 manager and the first camera id, set in onCreate only on M+ devices with a flash
     * unit.
     */
    CameraManager camManager;
    String cameraId;
    private ImageView themeImage;
    private VideoView videoView;


    /**
     * Binding is not supported, so null is returned and clients can only start the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Sends one headset-hook key release as an ordered media-button broadcast that only receivers
     * holding CALL_PRIVILEGED get. Any exception is printed and ignored.
     */
    public static void sendMediaButton(Context context) {
        try {
            KeyEvent releaseEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
            Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            mediaButtonIntent.putExtra(Intent.EXTRA_KEY_EVENT, releaseEvent);
            context.sendOrderedBroadcast(mediaButtonIntent,
                    "android.permission.CALL_PRIVILEGED");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("ColorCallerService", "onCreate: ");
        context = this;

        prefs = context.getSharedPreferences("MyPrefs", MODE_PRIVATE);
        settings = new VideoStatusPrefs(context);
        appPrefs = PreferenceHelper.getPreferences(context);

        // The pre-call ringer state is saved twice: under SYSTEM_RING_MODE_VOLUME, which the
        // prepared listeners read later, and under GET_CURRENT_STREAM_VOLUME in VolumePreferences,
        // which onDestroy clears. commit blocks until the first write is stored.
        int mode = FlashHelper.getRingerState(context);
        SharedPreferences.Editor editor = appPrefs.prefs.edit();
        editor.putInt("SYSTEM_RING_MODE_VOLUME", mode);
        editor.commit();

        SharedPreferences ringerSP = getApplicationContext().getSharedPreferences("VolumePreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = ringerSP.edit();
        edit.putInt("GET_CURRENT_STREAM_VOLUME", mode);
        edit.apply();

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Mutes the current stream up front on API 23+; the prepared listeners unmute it again
        // only when the saved ringer mode was normal.
        if (Build.VERSION.SDK_INT >= 23) {
            audioManager.adjustVolume(AudioManager.ADJUST_MUTE, AudioManager.FLAG_ALLOW_RINGER_MODES);
        }

        // The Camera2 torch is set up only on M+ with a flash unit; otherwise camManager stays
        // null and the blink thread uses the legacy Camera API instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || !context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH)) {
        } else {
            camManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            try {
                // An empty id list makes this index throw; the exception is printed and cameraId
                // stays null.
                cameraId = camManager.getCameraIdList()[0];
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Restores the ringer mode first, then clears the VolumePreferences snapshot that onCreate
        // wrote.
        FlashHelper.restoreRingerMode(context);
        SharedPreferences ringerSP = context.getSharedPreferences("VolumePreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = ringerSP.edit();
        edit.clear();
        edit.apply();
        // Setting flashStopped here makes a running blink thread leave its loop at its next check.
        stopFlashing();
        // views is non-null only if onStartCommand inflated the overlay for a call.
        if (views != null) {
            WindowManager wmManager = (WindowManager) this
                    .getSystemService(Context.WINDOW_SERVICE);
            wmManager.removeView(views);
        }

        // The surface player is always released; the VideoView is stopped only while still playing.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (videoView != null && videoView.isPlaying()) {
            videoView.stopPlayback();
            videoView = null;
        }

    }

    /**
     * Set by the first ringing start that shows the overlay and never cleared, so a further call
     * needs a new service instance.
     */
    private boolean handlingCall = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        // A null intent, as on a sticky restart, or one without IsRinging does nothing except
        // return START_STICKY.
        boolean startServiceIsRinging = intent != null && intent.getBooleanExtra("IsRinging", false);
        if (startServiceIsRinging) {
            boolean callerStatus = AppPreferences.isCallerScreenStatus(this);

            incomingNumber = intent.getStringExtra("IncomingNumber");

            // The overlay is built only when the caller-screen setting is on and the intent
            // carries a number.
            if (callerStatus && (incomingNumber != null)) {
                if (handlingCall) { // Later calls won't do anything
                    return START_STICKY;
                }
                handlingCall = true;


                // The flash begins 200 ms later on this thread's looper; FlashScheduler then
                // checks the flash preference before it spawns the blink thread.
                Handler handler = new Handler();
                FlashScheduler fs = new FlashScheduler();
                handler.postDelayed(fs, 200);
                windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);


                // From O on, app overlays must use TYPE_APPLICATION_OVERLAY; older releases fall
                // back to TYPE_SYSTEM_ERROR.
                int LAYOUT_FLAG;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                }

                // The full-screen translucent window turns the screen on, shows over the lock
                // screen and keeps the screen on while the call rings.
                params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        LAYOUT_FLAG,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                        PixelFormat.TRANSLUCENT);
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                // Without do-not-disturb policy access on N+, the settings page is opened for the
                // user; the overlay is still built and shown afterwards.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !notificationManager.isNotificationPolicyAccessGranted()) {
                    Intent intent1 = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                    intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent1);
                }

                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with a null parent because the view goes straight to the window
                // manager, not into a view hierarchy.
                views = inflater.inflate(R.layout.activity_preview, null);
                views.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                incomingLayout = views.findViewById(R.id.incomingLay);


                TextView nameTV = views.findViewById(R.id.nameTV);
                TextView numberTV = views.findViewById(R.id.numberTV);
                nameTV.setTypeface(FlashHelper.getBoldFont(context));
                numberTV.setTypeface(FlashHelper.getBoldFont(context));

                String number = incomingNumber;
                // Falls back to the number itself when no contact matches
                String name = number;


                // PhoneLookup matches the number against contacts. A null cursor or an empty
                // number shows "Unknown", while a cursor with no rows keeps the number. Example:
                // 5550100 with no matching contact is shown as 5550100.
                if (number != null && !number.isEmpty()) {

                    Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                            Uri.encode(number));
                    Cursor cursor = context.getContentResolver().query(uri, new String[]{
                            ContactsContract.PhoneLookup.DISPLAY_NAME
                    }, null, null, null);

                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            name = cursor.getString(0);
                        }
                        // The cursor is closed whether or not a row matched.
                        cursor.close();
                    } else {
                        name = "Unknown";
                    }
                } else {
                    name = "Unknown";
                }


                nameTV.setText(name);
                if (incomingNumber != null) {
                    numberTV.setText(incomingNumber);
                }

                ImageView decline = views.findViewById(R.id.decline);
                ImageView accept = views.findViewById(R.id.accept);

                RejectClickListener rejectClickListener = new RejectClickListener();

                decline.setOnClickListener(rejectClickListener);

                accept.setOnClickListener(new AcceptClickListener());


                // There are three theme surfaces: the surfaceView fed by mediaPlayer, a VideoView
                // and an image. setupIncomingMedia decides which of them stay visible.
                surfaceView = views.findViewById(R.id.surfaceView);
                themeImage = views.findViewById(R.id.ivTheme);
                videoView = views.findViewById(R.id.incomingVideo);


                // Registering this service as the callback means surfaceCreated runs once the
                // overlay is attached. That is when mediaPlayer gets its data source and starts.
                surfaceHolder = surfaceView.getHolder();
                surfaceHolder.addCallback(this);
                surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mp) {

                        // Loops the video and sizes the surface to the full screen width at the
                        // video's aspect ratio. Example: a 640x480 video on a 1080 px wide screen
                        // gives a ratio of 0.75 and a height of 810 px.
                        mp.setLooping(true);
                        surfaceHolder.setFixedSize(mp.getVideoWidth(),
                                mp.getVideoHeight());
                        int videoHeight = mp.getVideoHeight();
                        int videoWidth = mp.getVideoWidth();

                        int screenWidth = getResources()
                                .getDisplayMetrics().widthPixels;
                        float ratio = (float) videoHeight / (float) videoWidth;
                        int surfaceHeight = (int) (screenWidth * ratio);

                        ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
                        layoutParams.width = screenWidth;
                        layoutParams.height = surfaceHeight;
                        surfaceView.setLayoutParams(layoutParams);

                        // In normal ringer mode, a file with a single track is muted and the
                        // stream is unmuted so the ringtone is heard. With more tracks, the ringer
                        // is muted and the video's sound plays at full volume. In any other ringer
                        // mode the video is muted.
                        int ringerState = PreferenceHelper.getPreferences(context).readInt("SYSTEM_RING_MODE_VOLUME");
                        if (ringerState == AudioManager.RINGER_MODE_NORMAL) {
                            if (mp.getTrackInfo().length == 1) {
                                mediaPlayer.setVolume(0, 0);
                                if (Build.VERSION.SDK_INT >= 23) {
                                    audioManager.adjustVolume(AudioManager.ADJUST_UNMUTE, AudioManager.FLAG_ALLOW_RINGER_MODES);
                                }

                            } else {
                                try {
                                    FlashHelper.muteRinger(context);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                mediaPlayer.setVolume(1, 1);

                            }
                        } else {
                            mediaPlayer.setVolume(0, 0);
                        }
                    }
                });


                // Must run before addView so that videoPath is set when surfaceCreated reads it.
                setupIncomingMedia();


                Animation anim = AnimationUtils.loadAnimation(this, R.anim.bounce);
                accept.startAnimation(anim);
                decline.startAnimation(anim);
                // Attaching the overlay creates the surface, which in turn starts mediaPlayer
                // playback.
                windowManager.addView(views, params);
            }
        }

        return START_STICKY; // relaunch with null intent if
        // killed

    }


    /**
     * Stops the flash first, then answers. On API 23+ two threads run at once: one sends the
     * media-button and shell key events and then stops the service, and the other presses
     * headset-hook through the telecom media session. Below 23 the same steps run on the UI
     * thread. The end broadcast goes out right after in both cases, possibly before the call is
     * answered.
     */
    final class AcceptClickListener implements View.OnClickListener {


        @Override
        public void onClick(View v) {
            stopFlashing();
            if (Build.VERSION.SDK_INT >= 23) {
                new Thread(new AnswerAndStopTask(CallService.this)).start();
                new Thread(new TelecomKeyTask(CallService.this)).start();
            } else {
                sendMediaButton(getApplicationContext());
                answerCall();
                Intent intent = new Intent(getApplicationContext(), CallService.class);
                stopService(intent);
            }

            Intent receiveCallMainAction = new Intent("ENABLE_MANAGER_END_TEST_ACTION");
            getApplicationContext().sendBroadcast(receiveCallMainAction);

        }
    }

    /**
     * stopService sits outside the try, so the service stops even when the answer attempts throw.
     */
    final class AnswerAndStopTask implements Runnable {
        final CallService owner;

        AnswerAndStopTask(CallService owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            try {
                sendMediaButton(context);
                answerCall();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Intent intent = new Intent(context, CallService.class);
            stopService(intent);

        }
    }

    /**
     * getActiveSessions requires the named notification listener to be enabled; otherwise a
     * SecurityException is logged and no key is pressed.
     */
    final class TelecomKeyTask implements Runnable {

        final Context context;

        TelecomKeyTask(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            try {
                if (Build.VERSION.SDK_INT >= 21) {
                    MediaSessionManager mediaSessionManager = (MediaSessionManager)
                            getApplicationContext().getSystemService(Context.MEDIA_SESSION_SERVICE);
                    ComponentName componentName = new ComponentName(context, NotificationListenerExampleService.class);
                    List<MediaController> mediaControllers = mediaSessionManager.getActiveSessions(componentName);
                    // Only the first telecom session receives the headset-hook press
                    for (MediaController controller : mediaControllers) {
                        if ("com.android.server.telecom".equals(controller.getPackageName())) {
                            // A full button press is a DOWN event followed by an UP event.
                            controller.dispatchMediaButtonEvent(new KeyEvent(
                                    KeyEvent.ACTION_DOWN,
                                    KeyEvent.KEYCODE_HEADSETHOOK));

                            controller.dispatchMediaButtonEvent(new KeyEvent(
                                    KeyEvent.ACTION_UP,
                                    KeyEvent.KEYCODE_HEADSETHOOK));
                            break;
                        }
                    }
                }
            } catch (SecurityException e) {
                Log.d("ExceptionCall", "run: " + e.getMessage());
                e.printStackTrace();
            }

        }

    }


    /**
     * Picks the theme in priority order: a per-number entry in VideoSave, then the all-contacts
     * theme when checkAllConService is on, then the bundled raw video. It then sets view
     * visibility to match the chosen path.
     */
    private void setupIncomingMedia() {
        SharedPreferences videosp = context.getSharedPreferences("VideoSave", Context.MODE_PRIVATE);
        // Per-number themes: keys in "VideoSave" are phone numbers and values are a video path or
        // an image URI. The theme type is read from settings under the same key.
        if (videosp.getAll().entrySet().size() > 0) {
            // Re-reads the same preference file, so videosp serves only the emptiness check.
            for (Map.Entry<String, ?> entry : context.getSharedPreferences("VideoSave", Context.MODE_PRIVATE).getAll().entrySet()) {
                if (incomingNumber != null) {
                    // Numbers of up to 10 digits are matched with the +91 prefix
                    if (incomingNumber.length() <= 10) {
                        // This rewrites the field itself. After the first entry it carries the
                        // prefix, and later entries are compared with the prefixed form. Example:
                        // "1234567890" becomes "+911234567890", and the key "1234567890" also
                        // becomes "+911234567890", so they match.
                        incomingNumber = "+91" + incomingNumber;
                    }
                    String entryKeyNumber = "";
                    // Keys longer than 10 characters are kept as stored, and shorter ones get +91.
                    // Example: the key 9876543210 becomes +919876543210 and matches an incoming
                    // +919876543210. A later match overwrites an earlier one of the same type.
                    if (entry.getKey().length() > 10) {
                        entryKeyNumber = entry.getKey();
                    } else {
                        entryKeyNumber = "+91" + entry.getKey();
                    }
                    if (incomingNumber.equals(entryKeyNumber) || incomingNumber.equals("+91" + entryKeyNumber)) {
                        // Any type other than "Video", compared without regard to case, is treated
                        // as an image URI.
                        if (settings.getString(entry.getKey()).equalsIgnoreCase("Video")) {
                            videoPath = (String) entry.getValue();
                        } else {
                            imageUri = (String) entry.getValue();
                        }
                    }
                }
            }

        }

        // The fallback runs only when no per-number entry matched.
        if (videoPath == null && imageUri == null) {
            if (settings.prefs.getBoolean("checkAllConService", false)) {
                if (settings.getString("checkAllConServiceType").equalsIgnoreCase("Video")) {
                    videoPath = settings.getString("videouri");
                } else {
                    imageUri = settings.getString("imageThemeUri");
                }

            } else {

                // The bundled video is addressed as an android.resource URI that contains the
                // package name, so it takes the VideoView branch below.
                videoPath = "android.resource://" + getPackageName() + "/" + R.raw.video_1;
            }
        } else {
            Log.d("ImageVideoSet", "incomingDisplay: ");
        }


        Log.d("VideoPathData", "incomingDisplay: " + videoPath);

        if (videoPath != null) {
            Log.d("VideoViewSurface", "Online  : ");
            // Paths containing the package name play in the VideoView. Any other path hides both
            // the VideoView and the image. In either case the surfaceView's visibility is left as
            // it is, so mediaPlayer still gets videoPath in surfaceCreated.
            if (videoPath.contains(context.getPackageName())) {
                Log.d("VideoViewSurface", "Offline : ");
                themeImage.setVisibility(View.GONE);
                videoView.setVisibility(View.VISIBLE);

                videoView.setVideoPath(videoPath);

                videoView.start();
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        // The VideoView's sound is not muted here; in normal ringer mode, the
                        // stream muted in onCreate is unmuted.
                        mediaPlayer.setLooping(true);
                        int ringerState = PreferenceHelper.getPreferences(context).readInt("SYSTEM_RING_MODE_VOLUME");
                        if (ringerState == AudioManager.RINGER_MODE_NORMAL) {
                            if (Build.VERSION.SDK_INT >= 23) {
                                audioManager.adjustVolume(AudioManager.ADJUST_UNMUTE, AudioManager.FLAG_ALLOW_RINGER_MODES);
                            }
                        }

                    }
                });
            } else {
                Log.d("VideoViewSurface", "Online  : ");
                themeImage.setVisibility(View.GONE);
                videoView.setVisibility(View.GONE);
            }

            // An empty path is swapped for the bundled video only after the visibility choice. So
            // it changes just the source that surfaceCreated hands to mediaPlayer, and the
            // VideoView stays hidden.
            if (videoPath.equals("")) {
                videoPath = "android.resource://" + getPackageName() + "/" + R.raw.video_1;

            }
        } else {
            // For an image theme, the stream is unmuted in normal ringer mode, the surface is
            // hidden and Glide loads imageUri into the image view.
            int ringerState = PreferenceHelper.getPreferences(context).readInt("SYSTEM_RING_MODE_VOLUME");
            if (ringerState == AudioManager.RINGER_MODE_NORMAL) {
                if (Build.VERSION.SDK_INT >= 23) {
                    audioManager.adjustVolume(AudioManager.ADJUST_UNMUTE, AudioManager.FLAG_ALLOW_RINGER_MODES);
                }
            }
            surfaceView.setVisibility(View.GONE);
            themeImage.setVisibility(View.VISIBLE);
            Glide.with(context)
                    .load(imageUri)
                    .into(themeImage);

        }


    }

    /**
     * Sets videoPath as the source and prepares synchronously, which fires the prepared listener
     * before start. Errors from setDataSource or prepare are printed, and start is still called.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {

        Log.d("ColorCallerService", "surfaceCreated: ");

        if (mediaPlayer != null) {
            // Uses the field holder, the same surface holder this callback was registered on.
            mediaPlayer.setDisplay(this.surfaceHolder);
            try {
                mediaPlayer.setDataSource(videoPath);
                mediaPlayer.prepare();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            mediaPlayer.start();
        }


    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

        Log.d("VideoViewSurface", "surfaceChanged: ");


    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Log.d("VideoViewSurface", "surfaceDestroyed: ");


    }

    /**
     * Runs on the handler 200 ms after the overlay is requested; the blink thread starts only if
     * the flash flag in MyPrefs is true.
     */
    final class FlashScheduler implements Runnable {
        FlashScheduler() {
        }

        @Override
        public void run() {
            if (prefs.getBoolean("flash", false)) {
                new FlashThread().start();
            }
        }

        final class FlashThread extends Thread {
            FlashThread() {
            }

            @Override
            public void run() {
                try {
                    // Below 23 the legacy camera is opened once before the loop starts.
                    if (Build.VERSION.SDK_INT < 23) {
                        openCamera();
                    }
                    // Each pass inverts the torch and then sleeps flashspeed ms, capped at 200.
                    // Example: a flashspeed of 500 sleeps 200 ms, giving a 400 ms on-off cycle,
                    // and an unset value sleeps 0 ms. A negative value makes sleep throw, which
                    // ends the thread through the outer catch.
                    while (!flashStopped) {
                        if (torchOn) {
                            resetFlash();
                        } else {
                            // On 23+ without a flash unit camManager stays null, so openCamera
                            // opens the legacy camera and the legacy branch below runs.
                            if (camManager == null) {
                                openCamera();
                            }
                            if (camManager != null) {
                                try {
                                    if (Build.VERSION.SDK_INT >= 23) {
                                        camManager.setTorchMode(cameraId, true);
                                        torchOn = true;
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            } else {
                                try {
                                    if (!torchOn) {
                                        // The legacy torch needs both camera and camParams. If
                                        // opening failed, torchOn stays false and the next pass
                                        // tries to open the camera again.
                                        if (camera != null && camParams != null) {
                                            camParams = camera.getParameters();
                                            camParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                            camera.setParameters(camParams);
                                            camera.startPreview();
                                            torchOn = true;
                                        } else {
                                            torchOn = false;
                                        }
                                    }
                                } catch (Exception ex) {
                                }

                            }
                        }

                        // flashspeed is read afresh on every pass, so a change to it takes effect
                        // on the next cycle.
                        int delay = prefs.getInt("flashspeed", 0);
                        if (delay >= 200) {
                            delay = 200;
                        }
                        sleep(delay);
                    }

                    // Reached once flashStopped is true; this turns the torch off if the last pass
                    // lit it after the flag was set.
                    stopFlashing();


                } catch (Exception ex) {
                    Log.d("ServiceException", "run: " + ex.getMessage());
                    ex.printStackTrace();
                }


            }
        }
    }

    /**
     * Turns the flash off through the API that lit it: Camera2 when camManager exists, otherwise
     * the legacy camera.
     */
    public final void resetFlash() {
        if (camManager != null) {
            turnOffTorch();
        } else {
            turnOffFlash();
        }
    }

    /**
     * Stops the flash, then ends the call 300 ms later on the UI thread.
     */
    final class RejectClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            stopFlashing();
            new Handler().postDelayed(new RejectCallTask(), 300);
        }

        final class RejectCallTask implements Runnable {

            @Override
            public void run() {
                TelecomManager telecomManager = null;
                try {


                    // From P on, TelecomManager.endCall needs ANSWER_PHONE_CALLS. Without it only
                    // a log line is written, and the service still stops.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
                        }

                        if (telecomManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            if (ActivityCompat.checkSelfPermission(CallService.this, Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED) {
                                Log.d("PhoneCallPerm", "rejectCall Perm Not Granted: ");

                            } else {
                                Log.d("PhoneCallPerm", "rejectCall Perm Granted: ");
                                telecomManager.endCall();

                            }

                        }


                    } else {

                        // Older releases: end the call through the hidden ITelephony interface
                        try {
                            // The telephony interface is resolved step by step through reflection;
                            // a failure at any step is logged and falls through to stopping the
                            // service.
                            Class c = Class.forName("com.android.internal.telephony.ITelephony");
                            Class[] classes = c.getClasses();
                            Class telephony = classes[0];
                            Class serviceManagerClass = Class.forName("android.os.ServiceManager");
                            Class serviceManagerNativeClass = Class.forName("android.os.ServiceManagerNative");
                            Method getService = serviceManagerClass.getMethod(
                                    "getService", String.class);
                            Method tempInterfaceMethod = serviceManagerNativeClass
                                    .getMethod("asInterface", IBinder.class);
                            Binder tmpBinder = new Binder();
                            tmpBinder.attachInterface(null, "fake");
                            Object retObject = tempInterfaceMethod.invoke(null,
                                    tmpBinder);
                            IBinder retbinder = (IBinder) getService.invoke(
                                    retObject, Context.TELEPHONY_SERVICE);
                            Method serviceMethod = telephony.getMethod(
                                    "asInterface", IBinder.class);
                            Object telephonyInstance = serviceMethod
                                    .invoke(null, retbinder);
                            Method endCallMethod = c.getMethod("endCall");
                            endCallMethod.invoke(telephonyInstance);
                        } catch (Exception e) {
                            Log.d("Tag", "Exception=>" + e.getMessage());
                            e.printStackTrace();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.d("IsCallerScreenStop", "run Reject : ");
                // Stops the service and sends the same end broadcast as accept, whether or not
                // ending the call succeeded.
                Intent intent = new Intent(context, CallService.class);
                stopService(intent);
                Intent rejectCallMaintestAction = new Intent("ENABLE_MANAGER_END_TEST_ACTION");
                getApplicationContext().sendBroadcast(rejectCallMaintestAction);

            }


        }

    }

    /**
     * The legacy camera, used below API 23 or without a flash unit, is released; on 23+ the torch is
     * turned off only if it is on.
     * flashStopped is never reset here, so the flash loop cannot restart in this instance.
     */
    public final void stopFlashing() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || camManager == null) {
            if (camera != null) {
                camera.release();
                camera = null;
            }
        }
        // Set before the torch is reset so the blink thread leaves its loop on its next check.
        flashStopped = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (torchOn) {
                resetFlash();
            }
        }
    }


    /**
     * Tries a shell input keyevent for headset-hook first. Only an IOException from exec itself
     * falls back to ordered DOWN and UP media-button broadcasts for CALL_PRIVILEGED holders. A
     * command that starts but fails gives no fallback, since its result is never read.
     */
    public final void answerCall() {
        try {
            String command = "input keyevent " + Integer.toString(KeyEvent.KEYCODE_HEADSETHOOK);
            Runtime.getRuntime().exec(command);
        } catch (IOException e) {
            Intent localIntent1 = new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT,
                            new KeyEvent(KeyEvent.ACTION_DOWN,
                                    KeyEvent.KEYCODE_HEADSETHOOK));
            Intent localIntent2 = new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT,
                            new KeyEvent(KeyEvent.ACTION_UP,
                                    KeyEvent.KEYCODE_HEADSETHOOK));
            sendOrderedBroadcast(localIntent1,
                    "android.permission.CALL_PRIVILEGED");
            sendOrderedBroadcast(localIntent2,
                    "android.permission.CALL_PRIVILEGED");
        }
    }

    /**
     * torchOn is cleared only after setTorchMode succeeds, so a failure leaves it true and the
     * next loop pass tries to turn the torch off again.
     */
    private void turnOffTorch() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                camManager.setTorchMode(cameraId, false);
                torchOn = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns early when the legacy camera never opened; errors are swallowed, and torchOn then
     * keeps its old value.
     */
    private void turnOffFlash() {
        try {
            if (camera == null || camParams == null) {
                return;
            }
            camParams = camera.getParameters();
            camParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(camParams);
            camera.stopPreview();
            torchOn = false;
        } catch (Exception e) {
        }
    }

    /**
     * Opens the default back-facing camera only once. If no such camera exists, open returns null
     * and getParameters throws; both that and any open failure land in the catch, which leaves
     * torchOn false.
     */
    final void openCamera() {
        if (camera == null) {
            try {
                camera = Camera.open();
                camParams = camera.getParameters();
            } catch (Exception e) {
                torchOn = false;
            }

        }
    }


}
