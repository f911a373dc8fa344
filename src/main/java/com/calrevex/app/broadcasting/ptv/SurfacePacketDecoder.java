/*
 * Runs a video decoder on its own Looper thread and feeds it packets posted from other threads as
 * Handler messages. startDecoding starts the thread, blocks until that thread has created its
 * handler, then posts the decoder config. packetAvailable, updateSurface and stopDecoding each
 * post one message, which DecoderHandler handles in order on that thread. Because only that thread
 * touches mVideoDecoder, decoding, surface swaps and shutdown never overlap. stopDecoding ends the
 * loop, after which run clears the handler and flags so startDecoding can start a new thread.
 */
package com.calrevex.app.broadcasting.ptv;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.calrevex.app.utils.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

/*
 * Encapsulates the depacketizing in a background thread.  Call startDecoding() with the
 * decoder configuration info, then feed it packets with packetAvailable().
 */
@TargetApi(19)
public class SurfacePacketDecoder implements Runnable {
    /**
     * Message codes dispatched by DecoderHandler; any other value makes handleMessage throw.
     */
    private static final int MSG_START_DECODING = 0;
    private static final int MSG_STOP_DECODING = 1;
    private static final int MSG_PACKET_AVAILABLE = 2;
    private static final int MSG_QUIT = 3;
    private static final int MSG_UPDATE_SURFACE = 4;

    // ----- accessed only by decoder thread -----
    private VideoDecoderCorePacketized mVideoDecoder;

    // ----- accessed by multiple threads -----
    private volatile DecoderHandler mHandler;

    /**
     * mReady turns true once the decoder thread has its handler; mRunning spans from startDecoding
     * to the end of run.
     */
    private final Object mReadyFence = new Object();      // guards ready/running
    private boolean mReady;
    private boolean mRunning;

    private final Context context;

    /**
     * Carries the two codec-specific data buffers and the output surface to the decoder thread
     * inside the start message.
     */
    public static class DecoderConfig {
        public ByteBuffer csd0;
        public ByteBuffer csd1;

        Surface mSurface;

        public DecoderConfig(ByteBuffer csd0, ByteBuffer csd1, Surface surface) {
            this.csd0 = csd0;
            this.csd1 = csd1;
            mSurface = surface;
        }
    }


    public SurfacePacketDecoder(Context context) {
        this.context = context;
    }

    public void startDecoding(DecoderConfig config) {
        Log.d(SurfacePacketDecoder.class.getName(), "Decoder: startDecoding()");

        // Holding the fence while starting the thread means run cannot set mReady and notify until
        // this thread is already waiting, since run needs the same lock.
        synchronized (mReadyFence) {
            if (mRunning) {
                Log.w(SurfacePacketDecoder.class.getName(), "Decoder thread already running");
                return;
            }
            mRunning = true;
            new Thread(this, "SurfacePacketDecoder").start();
            // Looping on mReady covers spurious wakeups, and interrupts are ignored, so the method
            // never goes on before mHandler exists.
            while (!mReady) {
                try {
                    mReadyFence.wait();
                } catch (InterruptedException ie) {
                    // ignore
                }
            }
        }

        // mHandler was set by the decoder thread before mReady; it is volatile, so this thread
        // sees the new value.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_START_DECODING, config));
    }

    /**
     * Asks the decoder thread to stop the video decoding loop.
     */
    public void stopDecoding() {
        // STOP is queued before QUIT, so the codec is sent end of stream and released before the
        // looper ends; if no handler exists, the resulting exception is only logged.
        try {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_STOP_DECODING));
            mHandler.sendMessage(mHandler.obtainMessage(MSG_QUIT));
        } catch (Exception e) {
            Log.e(getClass().getName(), "", e);
        }
    }

    /**
     * Returns true if the decoder thread is running.
     */
    public boolean isDecoding() {
        synchronized (mReadyFence) {
            return mRunning;
        }
    }

    /**
     * Hands a reassembled packet to the decoder thread.
     */
    public void packetAvailable(byte[] packet) {
        // Must follow startDecoding, since mHandler is created by the decoder thread; packets are
        // decoded in the order they are posted.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_PACKET_AVAILABLE, packet));
    }

    /**
     * Thread entry point, called by Thread.
     */
    @Override
    public void run() {
        // The Looper must exist before the Handler is created, because the Handler binds to the
        // current thread's Looper.
        Looper.prepare();
        synchronized (mReadyFence) {
            mHandler = new DecoderHandler(this);
            mReady = true;
            mReadyFence.notify();
        }

        // Blocks here handling messages until MSG_QUIT calls quit.
        Looper.loop();
        Log.d(SurfacePacketDecoder.class.getName(), "Decoder thread exiting");
        synchronized (mReadyFence) {
            // Reset under the fence so isDecoding turns false and a later startDecoding creates a
            // fresh thread and handler.
            mReady = mRunning = false;
            mHandler = null;
        }
    }

    private static class DecoderHandler extends Handler {
        /**
         * The weak reference lets the decoder be collected while messages are still queued;
         * messages that arrive after that are dropped with a warning.
         */
        private final WeakReference<SurfacePacketDecoder> mWeakDecoder;


        public DecoderHandler(SurfacePacketDecoder decoder) {
            mWeakDecoder = new WeakReference<SurfacePacketDecoder>(decoder);
        }

        @Override  // runs on decoder thread
        public void handleMessage(Message inputMessage) {
            int what = inputMessage.what;

            SurfacePacketDecoder decoder = mWeakDecoder.get();
            if (decoder == null) {
                Log.w(SurfacePacketDecoder.class.getName(), "DecoderHandler.handleMessage: decoder is null");
                return;
            }

            switch (what) {
                case MSG_START_DECODING:
                    decoder.handleStartDecoding((DecoderConfig) inputMessage.obj);
                    break;
                case MSG_STOP_DECODING:
                    decoder.handleStopDecoding();
                    break;
                case MSG_PACKET_AVAILABLE:
                    decoder.handlePacketAvailable((byte[]) inputMessage.obj);
                    break;
                case MSG_UPDATE_SURFACE:
                    decoder.handleUpdateSurface((Surface)inputMessage.obj);
                    break;
                case MSG_QUIT:
                    Looper.myLooper().quit();
                    break;
                default:
                    throw new RuntimeException("Unhandled msg what=" + what);
            }
        }
    }

    /**
     * Starts the decoder setup process.
     */
    private void handleStartDecoding(DecoderConfig config) {
        Log.d(SurfacePacketDecoder.class.getName(), "handleStartDecoding " + config);

        prepareDecoder(config.csd0, config.csd1, config.mSurface);
    }

    public void handleUpdateSurface(Surface surface) {
        Log.d(SurfacePacketDecoder.class.getName(), "handleUpdateSurface");
        try {
            // The new codec reuses the csd-0 and csd-1 that the old one reported in its output
            // format, so no new config is needed from the caller; an IOException abandons the swap
            // without logging.
            mVideoDecoder.offerDecoder(null, true);
            // The format has to be read before the decoder is released
            MediaFormat mediaFormat = mVideoDecoder.getMediaFormat();
            releaseDecoder();
            prepareDecoder(mediaFormat.getByteBuffer("csd-0"), mediaFormat.getByteBuffer("csd-1"), surface);
        } catch (IOException e) {
        }
    }

    private void handlePacketAvailable(byte[] packet) {
        Log.d(SurfacePacketDecoder.class.getName(), "handlePacketAvailable");
        try {
            // offerDecoder waits with no timeout for a free input buffer, so while the codec is
            // busy, later messages wait in the queue; an IOException drops this packet.
            mVideoDecoder.offerDecoder(packet, false);
        } catch (IOException e) {
        }
    }

    /**
     * Signals end of stream to the decoder and releases it.
     */
    private void handleStopDecoding() {
        Log.d(SurfacePacketDecoder.class.getName(), "handleStopDecoding");
        try {
            // End of stream is offered first, and the codec is released even if offering it fails.
            mVideoDecoder.offerDecoder(null, true);
        } catch (IOException e) {
        }
        releaseDecoder();
    }

    private void prepareDecoder(ByteBuffer csd0, ByteBuffer csd1, Surface surface) {
        try {
            // A failure to create the codec becomes an unchecked exception thrown on the decoder
            // thread.
            mVideoDecoder = new VideoDecoderCorePacketized(csd0, csd1, surface, context);
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }

    private void releaseDecoder() {
            mVideoDecoder.release();
    }

    public void updateSurface(Surface surface){
        // Like packetAvailable, needs the handler created by startDecoding; the swap runs on the
        // decoder thread between packets.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_SURFACE, surface));
    }

}
