package com.calrevex.app.utils;

import android.content.Context;
import android.media.MediaRecorder;

import com.calrevex.app.utils.file_system.ExternalStorageManager;

import java.io.File;
import java.io.IOException;

/**
 * Voice Mail Recorder
 */
public class VoiceMailRecorder {
    // -------------------------------
    MediaRecorder recorder;
    // -------------------------------
    private String last_filename;
    private Context mContext;

    //==============================================================================================
    // CONSTRUCTOR
    //==============================================================================================
    public VoiceMailRecorder(Context ctx) {
        this.mContext = ctx;
    }

    //==============================================================================================
    // INIT
    //==============================================================================================

    /**
     * External MediaRecord creator and initializer
     */
    private void init() {
        // generate new media recorder
        recorder = new MediaRecorder();
        // set necessary options
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // MediaRecorder requires this order: audio source, then output format, then encoder. Calls
        // out of order throw IllegalStateException.
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_WB);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
        // generate new filename and use it as an output
        last_filename = getFilename();
        // The output file must be set before prepare(). The name is kept so stopRecording returns
        // the same file.
        recorder.setOutputFile(last_filename);
        // prepare media recorder with applied options
        try {
            // A failed prepare is only logged. The recorder stays non-null, and its later start()
            // throws IllegalStateException.
            recorder.prepare();
        }  catch (IllegalStateException | IOException e) {
            // external error
            Log.e(getClass().getName(),"exception during prepare()",e);
        }

        MediaRecorder.OnErrorListener errorListener = new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mr, int what, int extra) {
                Log.e(getClass().getName(), "onError, what: " + String.valueOf(what) + ", extra:" + String.valueOf(extra));
            }
        };
        MediaRecorder.OnInfoListener infoListener = new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                Log.i(getClass().getName(),"onInfo, what: "+String.valueOf(what)+", extra:"+String.valueOf(extra));
            }
        };
        // set inner listeners
        recorder.setOnErrorListener(errorListener);
        recorder.setOnInfoListener(infoListener);
    }

    //==============================================================================================
    // START
    //==============================================================================================

    /**
     * Starts recording
     */
    public void startRecording(){
        // init
        init();
        if(recorder!=null)
            try {
                // An unprepared recorder makes start() throw IllegalStateException, which is only
                // printed here.
                recorder.start();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
    }

    //==============================================================================================
    // STOP
    //==============================================================================================

    /**
     * Stops recording and returns its result as a {@link File}
     *
     * @return recorded file
     */
    public File stopRecording(){
        // Stays null when no recording is active or nothing was recorded, so a stop without a
        // start returns null.
        File result = null;
        // stop recording
        if(recorder!=null) {
            try {
                recorder.stop();
                // generate result
                result = new File(last_filename);
            } catch (RuntimeException e) {
                // Nothing was recorded, or the start failed; the recorder is released all the same
                Log.e(getClass().getName(), "stop failed", e);
            }
            // release it
            finishRecorder();
        }
        // return result
        return result;
    }

    //==============================================================================================
    // INTERNAL STOPPER
    //==============================================================================================

    private void finishRecorder(){
        // The recorder is reset before release. Nulling it marks that no recording is active, so a
        // repeated stopRecording returns null.
        recorder.reset();
        recorder.release();
        recorder = null;
    }

    //==============================================================================================
    // UTILS
    //==============================================================================================

    /**
     * Generates new filename for a media file
     *
     * @return new filename
     */
    private String getFilename(){
        File mediaStorageDir = ExternalStorageManager.getOutputMediaDirectory(ExternalStorageManager.MEDIA_TYPE_AUDIO);
        // Creates the directory if it is missing, before the path is built from it.
        if (!mediaStorageDir.exists())
            mediaStorageDir.mkdirs();
        // The name is the current time in milliseconds, e.g. <dir>/1234567890123.mp3. Two
        // recordings started in the same millisecond get the same path.
        return mediaStorageDir.getAbsolutePath() + "/" + System.currentTimeMillis() + ".mp3";
    }
}
