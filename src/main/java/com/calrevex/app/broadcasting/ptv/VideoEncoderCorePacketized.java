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
 * This class wraps up the core components used for packetizing an H.264 video stream.
 */
@TargetApi(19)
public class VideoEncoderCorePacketized {
    private static final boolean VERBOSE = true;

    private final PacketReadyListener mPacketReadyListener;

    private MediaCodec mEncoder;
    private final Surface mInputSurface;

    private final MediaCodec.BufferInfo mBufferInfo;


    /**
     * Configures encoder
     */
    public VideoEncoderCorePacketized(int width, int height, PacketReadyListener packetReadyListener, Context context) throws IOException {


        mBufferInfo = new MediaCodec.BufferInfo();
        mPacketReadyListener = packetReadyListener;

        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.broadcasting_preferences_name), Context.MODE_PRIVATE);

        MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);

        // Set some properties.  Failing to specify some of these can cause the MediaCodec
        // configure() call to throw an unhelpful exception.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BroadcastingUtilities.getPTVBitrate(prefs));
        format.setInteger(MediaFormat.KEY_FRAME_RATE, BroadcastingUtilities.getPTVFrameRate(prefs));
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, BroadcastingUtilities.getPTVIFrameInterval(prefs));
        Log.d(VideoEncoderCorePacketized.class.getName(), "format: " + format);

        mEncoder = MediaCodec.createEncoderByType("video/avc");
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mInputSurface = mEncoder.createInputSurface();
        mEncoder.start();
    }

    /**
     * Returns the encoder's input surface.
     */
    public Surface getInputSurface() {
        return mInputSurface;
    }

    /**
     * Releases encoder resources.
     */
    public void release() {
        Log.d(VideoEncoderCorePacketized.class.getName(), "releasing encoder objects");
        if (mEncoder != null) {
            mEncoder.stop();
            mEncoder.release();
            mEncoder = null;
        }
    }

    /**
     * Extracts all pending data from the encoder.
     * <p/>
     * If endOfStream is not set, this returns when there is no more data to drain.  If it
     * is set, we send EOS to the encoder, and then iterate until we see EOS on the output.
     */
    public void drainEncoder(boolean endOfStream) throws IOException {


        Log.d(VideoEncoderCorePacketized.class.getName(), "drainEncoder(" + endOfStream + ")");

        if (endOfStream) {
            Log.d(VideoEncoderCorePacketized.class.getName(), "sending EOS to encoder");
            mEncoder.signalEndOfInputStream();
        }

        ByteBuffer[] encoderOutputBuffers = mEncoder.getOutputBuffers();
        while (true) {
            int encoderStatus = mEncoder.dequeueOutputBuffer(mBufferInfo, 10000L);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet
                if (!endOfStream) {
                    break;      // out of while
                } else {
                    Log.d(VideoEncoderCorePacketized.class.getName(), "no output available, spinning to await EOS");
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // not expected for an encoder
                encoderOutputBuffers = mEncoder.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // should happen before receiving buffers, and should only happen once
                MediaFormat newFormat = mEncoder.getOutputFormat();

                Log.d(VideoEncoderCorePacketized.class.getName(), "encoder output format changed: " + newFormat);
                mPacketReadyListener.csd0Ready(mEncoder.getOutputFormat().getByteBuffer("csd-0"));
                mPacketReadyListener.csd1Ready(mEncoder.getOutputFormat().getByteBuffer("csd-1"));

            } else if (encoderStatus < 0) {
                Log.w(VideoEncoderCorePacketized.class.getName(), "unexpected result from encoder.dequeueOutputBuffer: " +
                        encoderStatus);
                // let's ignore it
            } else {


                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus +
                            " was null");
                }

                // Codec config flag must be set iff this is the first packet
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config data has been sent by sending csds changed.
                    if (VERBOSE) Log.d(VideoEncoderCorePacketized.class.getName(), "ignoring BUFFER_FLAG_CODEC_CONFIG");
                    mBufferInfo.size = 0;
                }

                if (mBufferInfo.size != 0) {
                    // adjust the ByteBuffer values to match BufferInfo (not needed?)
                    encodedData.position(mBufferInfo.offset);
                    encodedData.limit(mBufferInfo.offset + mBufferInfo.size);

                    Log.d(VideoEncoderCorePacketized.class.getName(), "sent " + mBufferInfo.size + " bytes to muxer, ts=" +
                            mBufferInfo.presentationTimeUs);


                    byte[] packetData = new byte[mBufferInfo.size];
                    for (int i = 0; i < mBufferInfo.size; i++) {
                        packetData[i] = encodedData.get();
                    }

                    mPacketReadyListener.packetReady(packetData);

                }

                // Calling release() to return the buffer to encoder
                mEncoder.releaseOutputBuffer(encoderStatus, false);

                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (!endOfStream) {
                        Log.w(VideoEncoderCorePacketized.class.getName(), "reached end of stream unexpectedly");
                    } else {
                        Log.d(VideoEncoderCorePacketized.class.getName(), "end of stream reached");
                    }
                    break;      // out of while
                }
            }
        }
    }


    public static interface PacketReadyListener {
        void csd0Ready(ByteBuffer csd0);

        void csd1Ready(ByteBuffer csd1);

        void packetReady(byte[] packet);

        void streamFinished();
    }
}
