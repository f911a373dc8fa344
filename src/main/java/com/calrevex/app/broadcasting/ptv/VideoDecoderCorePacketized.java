/*
 * Wraps a MediaCodec H.264 decoder that draws straight to a Surface. The constructor configures
 * and starts the codec with the caller's codec-specific data plus bitrate, frame-rate and
 * key-frame settings from the broadcasting preferences. It then starts a thread that keeps pulling
 * decoded frames and rendering them. offerDecoder pushes one packet, or the end-of-stream mark,
 * into the input side, and release stops that thread and the codec.
 */
package com.calrevex.app.broadcasting.ptv;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import com.calrevex.app.R;
import com.calrevex.app.broadcasting.BroadcastingUtilities;
import com.calrevex.app.utils.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * This class wraps up the core components used for depacketizing an H.264 video stream.
 */
@TargetApi(19)
public class VideoDecoderCorePacketized {
    private static final boolean VERBOSE = false;

    private MediaCodec mDecoder;

    private final MediaCodec.BufferInfo mBufferInfo;
    /**
     * Fetched once after start and indexed by the values dequeueInputBuffer returns.
     */
    private final ByteBuffer[] mInputBuffers;


    /**
     * Configures decoder
     */
    public VideoDecoderCorePacketized(ByteBuffer csd0, ByteBuffer csd1, Surface surface, Context context) throws IOException {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.broadcasting_preferences_name), Context.MODE_PRIVATE);

        mBufferInfo = new MediaCodec.BufferInfo();

        // Can throw IOException if the codec cannot be created, which the constructor passes on to
        // its caller.
        mDecoder = MediaCodec.createDecoderByType("video/avc");

        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 144, 176);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BroadcastingUtilities.getPTVBitrate(prefs));
        format.setInteger(MediaFormat.KEY_FRAME_RATE, BroadcastingUtilities.getPTVFrameRate(prefs));
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, BroadcastingUtilities.getPTVIFrameInterval(prefs));
        format.setByteBuffer("csd-0", csd0);
        format.setByteBuffer("csd-1", csd1);

        // Passing the surface makes the codec render output frames to it, so this class never
        // reads output bytes.
        mDecoder.configure(format, surface, null, 0);
        mDecoder.start();

        mInputBuffers = mDecoder.getInputBuffers();


        // Started last, once mDecoder is configured and running; the thread object itself was
        // built by the field initializer before this constructor body ran.
        mDrainerThread.start();
    }

    /**
     * Releases decoder resources.
     */
    public void release() {
        if (mDecoder != null) {
            // Interrupting before stop lets the drainer loop end at its next check; the null check
            // makes a second release do nothing.
            mDrainerThread.interrupt();
            mDecoder.stop();
            mDecoder.release();
            mDecoder = null;
        }
    }

    /**
     * Dequeues with a 10 ms timeout so the interrupt flag is checked regularly; each real output
     * buffer is released with render set, which sends the frame to the surface, and errors are
     * logged while the loop goes on.
     */
    private final Thread mDrainerThread = new Thread(new Runnable() {
        @Override
        public void run() {
            while(!Thread.interrupted()){
                try {
                    int outputBufIndex;

                    outputBufIndex = mDecoder.dequeueOutputBuffer(mBufferInfo, 10000L);
                    switch (outputBufIndex) {
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:

                            Log.d(VideoDecoderCorePacketized.class.getName(), "INFO_OUTPUT_FORMAT_CHANGED format : " + mDecoder.getOutputFormat());
                            break;

                        case MediaCodec.INFO_TRY_AGAIN_LATER:
                            break;

                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                            Log.d(VideoDecoderCorePacketized.class.getName(), "INFO_OUTPUT_BUFFERS_CHANGED");
                            break;

                        default:
                            // Render the decoded frame to the surface
                            mDecoder.releaseOutputBuffer(outputBufIndex, true /* render */);
                    }
                } catch (Exception e){
                    Log.e(getClass().getName(), "", e);
                }
            }

        }
    });


    public void offerDecoder(byte[] packet, boolean isEos) throws IOException {

        // Do not drop frames, wait for a free input buffer
        ByteBuffer buf;

        // A timeout of -1 waits forever, so the caller blocks until an input buffer is free.
        int inputBufIndex = mDecoder.dequeueInputBuffer(-1);
        if (inputBufIndex >= 0 && isEos) {
            // End of stream is an empty buffer carrying only the flag; packet is not read in this
            // case.
            mDecoder.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        } else if (inputBufIndex >= 0) {
            buf = mInputBuffers[inputBufIndex];
            if (buf != null) {
                buf.clear();
                buf.put(packet);
                // Every packet gets the same fixed presentation time and no flags.
                mDecoder.queueInputBuffer(inputBufIndex, 0, packet.length, 200, 0);
            }
        }

    }

    public MediaFormat getMediaFormat() {
        return mDecoder.getOutputFormat();
    }


}
