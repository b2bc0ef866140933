/*
 * Runs on its own thread and steps a blink loop. Each pass with the service's flashEnabled set
 * either turns the torch on and sleeps for the on length, or turns it off and sleeps for the off
 * length. The torch uses the camera manager if one is set, or else opens the legacy Camera on
 * demand. When the service clears flashEnabled, the loop switches the flash off if it is lit and
 * the thread ends.
 */
package com.veldarix.flashblinkcallandsms.services;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;

import com.veldarix.flashblinkcallandsms.TimeRangeListener;
import com.veldarix.flashblinkcallandsms.commons.AppPreferences;

// Toggles the flash on and off while the service keeps flashEnabled set
final class FlashBlinkRunnable implements Runnable {
    /**
     * Only this class clears the flag, once the service's flashEnabled is seen false; the thread
     * then ends at the top of its next pass.
     */
    boolean running = true;
    final BackgroundServiceA service;

    FlashBlinkRunnable(BackgroundServiceA background) {
        this.service = background;
    }

    @Override // java.lang.Runnable
    public final void run() {
        while (true) {
            if (!this.running) {
                break;
            }
            Log.d("IsFlashEnableOn", "run: " + this.service.flashEnabled);
            if (this.service.flashEnabled) {
                if (this.service.notificationActive) {
                    this.service.notificationCounter++;
                    // Each pass is half a blink, so the limit is twice the configured count. With
                    // 3 blinks, passes 1 to 6 go on, off, on, off, on, then on pass 6 the limit is
                    // hit: that pass still turns the flash off, and pass 7 exits.
                    if (this.service.notificationCounter >= AppPreferences.getSpeedBlinkTimes(this.service.getApplicationContext()) * 2) {
                        // The end broadcast keeps the receiver's state in line; the flags are also
                        // cleared directly so the next pass stops without waiting for that
                        // broadcast.
                        this.service.sendBroadcast(new Intent("APP_NOTIFICATION_END_ACTION").setPackage(this.service.getPackageName()));
                        this.service.flashEnabled = false;
                        this.service.notificationActive = false;
                        this.service.notificationCounter = 0;
                    }
                }
                try {
                    if (!this.service.flashController.flashOn) {
                        TimeRangeListener timeRangeListener = this.service.flashController;
                        // The legacy Camera is opened only when neither torch route exists yet; if
                        // opening fails, flashOn stays false and the pass goes on.
                        if (timeRangeListener.cameraManager == null && timeRangeListener.camera == null) {
                            try {
                                timeRangeListener.camera = Camera.open();
                                timeRangeListener.parameters = timeRangeListener.camera.getParameters();
                            } catch (Exception e2) {
                                timeRangeListener.flashOn = false;
                                Log.e("Camera Error:", e2.getMessage());
                            }
                        }
                        // The camera manager route switches the torch only on API 23 and above;
                        // below that, flashOn is not set and the next pass tries to turn it on
                        // again.
                        if (timeRangeListener.cameraManager != null) {
                            try {
                                if (Build.VERSION.SDK_INT >= 23) {
                                    timeRangeListener.cameraManager.setTorchMode(timeRangeListener.cameraId, true);
                                    timeRangeListener.flashOn = true;
                                }
                            } catch (Exception e3) {
                                e3.printStackTrace();
                            }
                        } else {
                            try {
                                if (!timeRangeListener.flashOn) {
                                    // Torch mode goes through the legacy parameters and needs a
                                    // started preview; without an opened camera, flashOn is left
                                    // false.
                                    if (timeRangeListener.camera != null && timeRangeListener.parameters != null) {
                                        timeRangeListener.parameters = timeRangeListener.camera.getParameters();
                                        timeRangeListener.parameters.setFlashMode("torch");
                                        timeRangeListener.camera.setParameters(timeRangeListener.parameters);
                                        timeRangeListener.camera.startPreview();
                                        timeRangeListener.flashOn = true;
                                    } else {
                                        timeRangeListener.flashOn = false;
                                    }
                                }
                            } catch (Exception unused) {
                            }
                        }
                        // The on sleep is taken even when the torch failed to light, so the pass
                        // timing stays the same.
                        Thread.sleep(AppPreferences.getSpeedOnLength(this.service.getApplicationContext()));
                    } else {
                        this.service.flashController.turnOff();
                        Thread.sleep(AppPreferences.getSpeedOffLength(this.service.getApplicationContext()));
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                // This is the exit path: the flash is switched off only if it is lit, and the loop
                // is marked to stop.
                if (this.service.flashController.flashOn) {
                    this.service.flashController.turnOff();
                }
                this.running = false;
            }
        }
    }
}
