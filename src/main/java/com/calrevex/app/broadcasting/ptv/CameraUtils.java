package com.calrevex.app.broadcasting.ptv;

import android.hardware.Camera;

import com.calrevex.app.utils.Log;

/**
 * Camera helpers for the PTV preview.
 */
public final class CameraUtils {

    private CameraUtils() {
    }

    /**
     * Sets the preview size to the wanted one when the camera offers it, else to the camera's
     * preferred size for video, else leaves the camera's own.
     */
    public static void choosePreviewSize(Camera.Parameters parms, int width, int height) {
        if (parms.getSupportedPreviewSizes() != null) {
            for (Camera.Size size : parms.getSupportedPreviewSizes()) {
                if (size.width == width && size.height == height) {
                    parms.setPreviewSize(width, height);
                    return;
                }
            }
        }
        Log.w(CameraUtils.class.getName(), "Unable to set preview size to " + width + "x" + height);
        Camera.Size preferred = parms.getPreferredPreviewSizeForVideo();
        if (preferred != null) {
            parms.setPreviewSize(preferred.width, preferred.height);
        }
    }
}
