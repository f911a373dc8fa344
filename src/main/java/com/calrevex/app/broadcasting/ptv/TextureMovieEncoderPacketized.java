/*
 * Runs H.264 encoding on a dedicated HandlerThread. startRecording creates the thread and posts
 * the config, and every later call (frames, texture id, shared context, stop) becomes a message.
 * All EGL and encoder work therefore happens on that one thread, in posting order. On start, the
 * thread builds the encoder and an EGL window surface on its input, using a context shared with
 * the caller's so that the camera texture id is valid there. Each frame is drawn with its
 * transform, stamped with its time and swapped in; stop drains the encoder, releases everything
 * and quits the looper.
 */
package com.calrevex.app.broadcasting.ptv;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.calrevex.app.broadcasting.ptv.gles.FullFrameRect;
import com.calrevex.app.broadcasting.ptv.gles.Texture2dProgram;
import com.calrevex.app.utils.Log;

import java.io.IOException;

/**
 * Encodes the camera texture to H.264 on its own thread: each frame is drawn through an EGL
 * context shared with the preview onto the encoder's input surface, and the encoded packets go to
 * the listener of the EncoderConfig through VideoEncoderCorePacketized.
 */
@TargetApi(19)
public class TextureMovieEncoderPacketized {
    /**
     * These codes are only compared with message.what in handle(), so each only needs to be
     * distinct.
     */
    private static final int MSG_START_RECORDING = 0;
    private static final int MSG_STOP_RECORDING = 1;
    private static final int MSG_FRAME_AVAILABLE = 2;
    private static final int MSG_SET_TEXTURE_ID = 3;
    private static final int MSG_UPDATE_SHARED_CONTEXT = 4;

    private final Context context;
    /**
     * Reused for each frame on the encoder thread. frameAvailable allocates a fresh array for each
     * message, so the caller never writes into an array the encoder thread is reading.
     */
    private final float[] transform = new float[16];
    /**
     * Volatile because the caller's thread sets it in startRecording and the encoder thread clears
     * it on stop. The public methods test it and drop calls when no thread runs.
     */
    private volatile Handler handler;
    private volatile boolean recording;

    // Touched on the encoder thread only
    private VideoEncoderCorePacketized videoEncoder;
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    private FullFrameRect fullScreen;
    /**
     * Set by MSG_SET_TEXTURE_ID; before that message arrives it holds 0.
     */
    private int textureId;

    public static class EncoderConfig {
        final int width;
        final int height;
        final VideoEncoderCorePacketized.PacketReadyListener packetReadyListener;
        final EGLContext sharedContext;

        public EncoderConfig(int width, int height, VideoEncoderCorePacketized.PacketReadyListener packetReadyListener,
                             EGLContext sharedContext) {
            this.width = width;
            this.height = height;
            this.packetReadyListener = packetReadyListener;
            this.sharedContext = sharedContext;
        }
    }

    public TextureMovieEncoderPacketized(Context context) {
        this.context = context;
    }

    public void startRecording(EncoderConfig config) {
        if (recording) {
            Log.w(getClass().getName(), "Encoder already recording");
            return;
        }
        // Each recording gets a new thread. The stop message quits its looper, so the thread ends
        // with the recording.
        HandlerThread thread = new HandlerThread("TextureMovieEncoderPacketized");
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                handle(message);
            }
        };
        // Set before the start message goes out, so a second startRecording returns early at once.
        recording = true;
        handler.obtainMessage(MSG_START_RECORDING, config).sendToTarget();
    }

    public void stopRecording() {
        if (handler != null) {
            handler.obtainMessage(MSG_STOP_RECORDING).sendToTarget();
        }
    }

    public boolean isRecording() {
        return recording;
    }

    public void updateSharedContext(EGLContext sharedContext) {
        if (handler != null) {
            handler.obtainMessage(MSG_UPDATE_SHARED_CONTEXT, sharedContext).sendToTarget();
        }
    }

    public void setTextureId(int id) {
        if (handler != null) {
            handler.obtainMessage(MSG_SET_TEXTURE_ID, id, 0).sendToTarget();
        }
    }

    /**
     * Takes the frame's transform and time from the camera texture and has the encoder thread
     * draw it.
     */
    public void frameAvailable(SurfaceTexture surfaceTexture) {
        if (handler == null) {
            return;
        }
        float[] matrix = new float[16];
        surfaceTexture.getTransformMatrix(matrix);
        long timestamp = surfaceTexture.getTimestamp();
        if (timestamp == 0) {
            // The camera gives no time while the texture is being set up; such a frame is dropped
            return;
        }
        // Message arguments hold only ints, so the 64-bit nanosecond time is split into high and
        // low halves. For example, 0x100000002 goes as arg1 1 and arg2 2, and handle() joins the
        // halves back.
        handler.obtainMessage(MSG_FRAME_AVAILABLE, (int) (timestamp >> 32), (int) timestamp, matrix).sendToTarget();
    }

    private void handle(Message message) {
        try {
            switch (message.what) {
                case MSG_START_RECORDING:
                    EncoderConfig config = (EncoderConfig) message.obj;
                    videoEncoder = new VideoEncoderCorePacketized(config.width, config.height,
                            config.packetReadyListener, context);
                    prepareEgl(config.sharedContext);
                    break;
                case MSG_FRAME_AVAILABLE:
                    // The low half is masked as unsigned. An arg2 of -1 must add 4294967295 rather
                    // than sign-extend over the high half.
                    long timestamp = (((long) message.arg1) << 32) | (message.arg2 & 0xffffffffL);
                    System.arraycopy((float[]) message.obj, 0, transform, 0, 16);
                    // Called before this frame is drawn, so only frames already sent to the
                    // encoder are involved at this point.
                    videoEncoder.drainEncoder(false);
                    fullScreen.drawFrame(textureId, transform);
                    // The time must be set before the swap, because the swap is what submits the
                    // frame to the encoder's input surface.
                    EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, timestamp);
                    EGL14.eglSwapBuffers(eglDisplay, eglSurface);
                    break;
                case MSG_SET_TEXTURE_ID:
                    textureId = message.arg1;
                    break;
                case MSG_UPDATE_SHARED_CONTEXT:
                    // The old context and surface are torn down, then rebuilt with the new shared
                    // context over the same encoder input surface.
                    releaseEgl();
                    prepareEgl((EGLContext) message.obj);
                    break;
                case MSG_STOP_RECORDING:
                    // The true flag is passed before release; EGL is then torn down and the looper
                    // quit. handler is cleared so later public calls do nothing.
                    videoEncoder.drainEncoder(true);
                    videoEncoder.release();
                    releaseEgl();
                    recording = false;
                    handler.getLooper().quit();
                    handler = null;
                    break;
                default:
                    throw new RuntimeException("Unhandled message " + message.what);
            }
        } catch (IOException e) {
            Log.e(getClass().getName(), e.getMessage(), e);
        }
    }

    private void prepareEgl(EGLContext sharedContext) {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // Major and minor versions are written into the one array at offsets 0 and 1. They are not
        // read afterwards.
        EGL14.eglInitialize(eglDisplay, version, 0, version, 1);
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        EGL14.eglChooseConfig(eglDisplay, attributes, 0, configs, 0, 1, count, 0);
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], sharedContext,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        // The window surface wraps the encoder's input Surface, so each swap hands a frame to the
        // encoder. videoEncoder must already exist here, which the start message arranges by
        // creating it first.
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], videoEncoder.getInputSurface(),
                new int[]{EGL14.EGL_NONE}, 0);
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        // The GL program is built after eglMakeCurrent because GL calls need a current context.
        fullScreen = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
    }

    private void releaseEgl() {
        if (fullScreen != null) {
            fullScreen.release(true);
            fullScreen = null;
        }
        // The context is made not current before the surface and context are destroyed. The fields
        // are then reset, so the next prepareEgl starts from nothing.
        EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(eglDisplay, eglSurface);
        EGL14.eglDestroyContext(eglDisplay, eglContext);
        EGL14.eglTerminate(eglDisplay);
        eglSurface = EGL14.EGL_NO_SURFACE;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglDisplay = EGL14.EGL_NO_DISPLAY;
    }
}
