/*
 * Holds the flash handles and a flashOn flag that the blinking code and the service share. The
 * constructor sets up only the torch path; camera and parameters are left null here. turnOff puts
 * the light out by whichever path was set up and clears flashOn in every case.
 */
package com.veldarix.flashblinkcallandsms;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.Build;

/**
 * The camera light that BackgroundServiceA owns and FlashBlinkRunnable switches on. With API 23
 * and a flash unit the torch goes through cameraManager; otherwise FlashBlinkRunnable opens the
 * legacy camera.
 */
public class TimeRangeListener {
    public CameraManager cameraManager;
    public String cameraId;
    public Camera camera;
    public Camera.Parameters parameters;
    public boolean flashOn = false;

    public TimeRangeListener(Context context) {
        // Both checks are needed. setTorchMode exists only from API 23, and with no flash unit
        // cameraManager stays null, so turnOff takes the legacy branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            try {
                // The first listed camera is used, as in CallService.
                cameraId = cameraManager.getCameraIdList()[0];
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns the light off through the API that turned it on: torch mode when cameraManager
     * exists, camera parameters otherwise.
     */
    public void turnOff() {
        try {
            if (cameraManager != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    cameraManager.setTorchMode(cameraId, false);
                }
            } else if (camera != null && parameters != null) {
                // Reads fresh parameters from the camera instead of reusing the stored object, so
                // only the flash mode changes from the camera's current settings.
                parameters = camera.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
                camera.stopPreview();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared even when switching off threw, so callers then treat the light as off.
        flashOn = false;
    }
}
