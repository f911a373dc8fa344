package com.calrevex.app.utils.file_system;

import android.os.Environment;

import com.calrevex.app.utils.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ExternalStorageManager {
    public static final int MEDIA_DOCUMENT = 0;
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    public static final int MEDIA_TYPE_AUDIO = 3;

    /**
     * Maps a MEDIA_* constant to a public folder plus an "Calrevex" subfolder; any other value,
     * MEDIA_DOCUMENT included, falls to Downloads. Returns null when the folder is missing and
     * mkdirs fails.
     */
    public static File getOutputMediaDirectory(int outputType) {
        File mediaStorageDir;
        String directoryName;

        switch (outputType) {
            case MEDIA_TYPE_IMAGE:
                directoryName = Environment.DIRECTORY_PICTURES;
                break;
            case MEDIA_TYPE_VIDEO:
                directoryName = Environment.DIRECTORY_MOVIES;
                break;
            case MEDIA_TYPE_AUDIO:
                directoryName = Environment.DIRECTORY_MUSIC;
                break;
            default:
                directoryName = Environment.DIRECTORY_DOWNLOADS;
                break;
        }

        mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(directoryName) + "/Calrevex/");
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d(ExternalStorageManager.class.getName(), "failed to create directory");
                return null;
            }
        }
        return mediaStorageDir;
    }

    /**
     * Only image and video get a file; every other type, or a folder that can't be made, returns
     * null. Names look like
     * "IMG_yyyyMMdd_HHmmss.jpg", so two calls within the same second give the same path.
     */
    public static File getOutputMediaFile(int type) {
        File mediaFile, mediaStorageDir = getOutputMediaDirectory(type);
        // No folder, no file
        if (mediaStorageDir == null) {
            return null;
        }

        // Formats in the device's default time zone.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        if(type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg");
        } else if(type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_"+ timeStamp + ".mp4");
        } else {
            return null;
        }

        return mediaFile;
    }
}
