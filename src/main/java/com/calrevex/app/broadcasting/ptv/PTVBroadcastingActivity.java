/*
 * Captures camera preview through a GLSurfaceView and feeds the same texture to
 * TextureMovieEncoderPacketized. It streams the encoded video packets, together with PCM audio
 * from AudioRecord, to a multicast group chosen by channel. The renderer draws each camera frame
 * and hands it to the encoder, whose packetReady callback AES-encrypts packets into txBuffer;
 * VideoBroadcasterThread splits each packet into CRC-tagged fragments and sends them repeatedly,
 * while AudioBroadcasterThread encrypts and sends raw audio frames. Startup runs in a fixed order:
 * onCreate waits five seconds, switches recording on, polls until both codec-specific buffers
 * exist, then asks the broadcasting state machine to start before launching the sender threads.
 * The static cipher set by getKey is shared by packetReady and the audio thread under a lock.
 */
package com.calrevex.app.broadcasting.ptv;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.wifi.WifiManager;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.util.Base64;

import com.normetix.api.ISipService;
import com.calrevex.app.CalrevexApplication;
import com.calrevex.app.R;
import com.calrevex.app.broadcasting.BroadcastingPreferences;
import com.calrevex.app.broadcasting.BroadcastingUtilities;
import com.calrevex.app.broadcasting.ptt.Player;
import com.calrevex.app.broadcasting.ptv.gles.FullFrameRect;
import com.calrevex.app.broadcasting.ptv.gles.Texture2dProgram;
import com.calrevex.app.network.NetworkManager;
import com.calrevex.app.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The activity is both the encoder's packet listener and the camera SurfaceTexture's frame
 * listener, so encoder output and new camera frames both come back into this class.
 */
@TargetApi(19)
public class PTVBroadcastingActivity extends Activity implements VideoEncoderCorePacketized.PacketReadyListener,
		SurfaceTexture.OnFrameAvailableListener {

	/**
	 * Carries the SurfaceTexture created on the GL thread over to the UI thread, where the camera
	 * is attached to it.
	 */
	private CameraHandler mCameraHandler;
	private CameraSurfaceRenderer mRenderer;
	private GLSurfaceView mGLView;
	/**
	 * Shared with the renderer, which starts and stops it from the GL thread; onPause also stops
	 * it from the UI thread.
	 */
	private TextureMovieEncoderPacketized mVideoEncoder;
	private Camera mCamera;
	/**
	 * Preview size actually chosen by openCamera, which may differ from the 176x144 requested;
	 * handed to the renderer through queued GL events.
	 */
	private int mCameraPreviewWidth, mCameraPreviewHeight;
	private SharedPreferences sharedPreferences;
	/**
	 * Encrypted video packets: packetReady appends at the tail and VideoBroadcasterThread takes
	 * from the head, so the deque's own locking is all that links the two threads.
	 */
	private LinkedBlockingDeque<byte[]> txBuffer;
	private VideoBroadcasterThread videoBroadcasterThread;
	private AudioBroadcasterThread audioBroadcasterThread;
	/**
	 * Unconnected sockets; every datagram names the group address and a port explicitly.
	 */
	private MulticastSocket audioSocket, videoSocket;

	/**
	 * Null until the bind in onCreate connects and again after a disconnect; startPTV receives
	 * whatever value is current.
	 */
	private ISipService service;
	private WifiManager.MulticastLock multicastLock;
	/**
	 * Taken from the launching intent, -1 when absent; used as the last part of the multicast
	 * address.
	 */
	private int channel;
	/**
	 * Codec-specific data from the encoder, static so getCSD0 and getCSD1 can read them without an
	 * instance; both must be non-null before any broadcasting starts.
	 */
	private static byte[] csd0, csd1;
    /**
     * Set only by getKey; the audio thread polls until it is non-null.
     */
    private static Cipher cipher;
    private static SecretKey key;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ptv_broadcasting_activity);

		// As the default handler it covers uncaught exceptions on every thread of the process, not
		// only this activity's threads.
		Thread.setDefaultUncaughtExceptionHandler(new PTVExceptionHandler());

		sharedPreferences = getSharedPreferences(getString(R.string.broadcasting_preferences_name),
				Context.MODE_PRIVATE);

		// Stop Player service
		stopService(new Intent(this, Player.class));

		// Binds by action, restricted to this app's own package so only its own service can match.
		Intent intent = new Intent("com.normetix.service.SipService");
		intent.setPackage(getPackageName());
		bindService(intent, connection, BIND_AUTO_CREATE);

		// Get channel number, register it in BroadcastingPreferences
		channel = getIntent().getIntExtra(getString(R.string.broadcasting_channel), -1);

		if (channel != -1) {
			SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(
					getApplicationContext().getString(R.string.broadcasting_preferences_name),
					Context.MODE_PRIVATE);
			String prefix = BroadcastingUtilities.getMulticastPrefix(sharedPreferences);
			InetAddress address;
			try {
				address = InetAddress.getByName(prefix + "." + String.valueOf(channel));
			} catch (UnknownHostException e) {
				android.util.Log.e(getClass().getName(), e.getMessage(), e);
				throw new RuntimeException("Wrong network address");
			}
			// Stored globally so the sockets below and both sender threads use the same group
			// address.
			BroadcastingPreferences.setPTVMulticastAddress(address);
		} else
			finish();

		try {
			// Integer.MAX_VALUE is only a request; the operating system clamps the send buffer to
			// its own limit.
			videoSocket = new MulticastSocket();
			videoSocket.joinGroup(BroadcastingPreferences.getPTVMulticastAddress());
			videoSocket.setSendBufferSize(Integer.MAX_VALUE);
			videoSocket.setTrafficClass(4); // 0x04 == IPTOS_RELIABILITY

			audioSocket = new MulticastSocket();
			audioSocket.joinGroup(BroadcastingPreferences.getPTVMulticastAddress());
			audioSocket.setSendBufferSize(Integer.MAX_VALUE);
			audioSocket.setTrafficClass(4); // 0x04 == IPTOS_RELIABILITY
		} catch (IOException e) {
		}

		// Init SurfaceView and child views
		mVideoEncoder = new TextureMovieEncoderPacketized(getApplicationContext());
		// Built on the UI thread, so its messages are handled on the main looper, where the camera
		// is used.
		mCameraHandler = new CameraHandler(this);

		mGLView = (GLSurfaceView) findViewById(R.id.cameraPreview_surfaceView);
		mGLView.setEGLContextClientVersion(2);

		mRenderer = new CameraSurfaceRenderer(mCameraHandler, mVideoEncoder, this);
		mGLView.setRenderer(mRenderer);
		// In this mode a frame is drawn only when onFrameAvailable calls requestRender, so drawing
		// follows the camera's frame rate.
		mGLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

		// Set rendering mode to "original"
		mRenderer.changeFilterMode(0);

		new Thread(new Runnable() {

			@Override
			public void run() {
				// WIFI Broadcasting will be established after a 5 seconds sleep,
				// once recording is started and CSD0 and CSD1 are ready
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
				}

				// Both queued events run on the GL thread in order, so the preview size is set
				// before recording is enabled; the next draw then starts the encoder.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mGLView.onResume();
						mGLView.queueEvent(new Runnable() {
							@Override
							public void run() {
								mRenderer.setCameraPreviewSize(mCameraPreviewWidth, mCameraPreviewHeight);
							}
						});

						// Start recording
						mGLView.queueEvent(new Runnable() {
							@Override
							public void run() {
								mRenderer.changeRecordingState(true);
							}
						});
					}
				});

                // Wait for CSDs
                while(csd0 == null || csd1 == null)
                    SystemClock.sleep(500);

                NetworkManager networkManager = CalrevexApplication.getNetworkManager();
                // If the state machine refuses to start, this screen hands the same channel over
                // to PTVReceivingActivity and closes; otherwise it takes the multicast lock and
                // starts both senders.
                if (!CalrevexApplication.getBroadcastingStateMachine().startPTV(channel, service, PTVBroadcastingActivity.this, networkManager)) {
                    // Start receiving activity
                    Intent intent = new Intent(PTVBroadcastingActivity.this, PTVReceivingActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(getString(R.string.broadcasting_channel), channel);
                    startActivityForResult(intent, -1);
                    finish();
                } else {
                    // Lock multicast
                    WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                    // Reference counted, so the single acquire here is balanced by the single
                    // release in onDestroy.
                    multicastLock = wm.createMulticastLock("PTVMulticastLock");
                    multicastLock.setReferenceCounted(true);
                    multicastLock.acquire();

                    // Start broadcasting threads
                    videoBroadcasterThread = new VideoBroadcasterThread();
                    videoBroadcasterThread.setPriority(Thread.MAX_PRIORITY);
                    videoBroadcasterThread.start();

                    audioBroadcasterThread = new AudioBroadcasterThread();
                    audioBroadcasterThread.setPriority(Thread.MAX_PRIORITY);
                    audioBroadcasterThread.start();
                }
            }
		}).start();

		// Assigned after the helper thread starts, but that thread sleeps five seconds and waits
		// for codec data before either packetReady or a sender uses it.
		txBuffer = new LinkedBlockingDeque<>();
	}

    /**
     * Each call makes a fresh 256-bit AES key and rebuilds the static CBC cipher with the fixed IV
     * from BroadcastingPreferences, replacing any earlier key. It returns the key as URL-safe
     * Base64: 32 key bytes become 44 characters. Until this runs, cipher is null and the audio
     * thread keeps waiting.
     */
    public static String getKey() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException {
	    KeyGenerator keyGen = KeyGenerator.getInstance("AES");
        keyGen.init(256);
        key = keyGen.generateKey();

        cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        IvParameterSpec iv = new IvParameterSpec(BroadcastingPreferences.ENCRYPTION_IV);
        cipher.init(Cipher.ENCRYPT_MODE, key, iv);
        return Base64.encodeToString(key.getEncoded(), Base64.URL_SAFE);
    }

    /**
     * Returns null before csd0Ready has run; otherwise the bytes are encoded as URL-safe Base64,
     * with - and _ in place of + and /.
     */
    public static String getCSD0() {
	    Log.i(PTVBroadcastingActivity.class.getName(), "CSD0 withdrawal started, buffer has " + (csd0 == null ? 0 : csd0.length) + " bytes");
	    return csd0 == null ? null : Base64.encodeToString(csd0, Base64.URL_SAFE);
    }

    /**
     * Same as getCSD0, for the second codec-specific buffer.
     */
    public static String getCSD1() {
        Log.i(PTVBroadcastingActivity.class.getName(), "CSD1 withdrawal started, buffer has " + (csd1 == null ? 0 : csd1.length) + " bytes");
        return csd1 == null ? null : Base64.encodeToString(csd1, Base64.URL_SAFE);
    }

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(PTVBroadcastingActivity.class.getName(), "onResume -- acquiring camera");
		openCamera(176, 144); // updates mCameraPreviewWidth/Height

		// Set the preview aspect ratio.
		AspectFrameLayout layout = (AspectFrameLayout) findViewById(R.id.cameraPreview_afl);
		// With a 176x144 preview the ratio is 144/176, about 0.82.
		layout.setAspectRatio((double) mCameraPreviewHeight / mCameraPreviewWidth);

		// Resuming the GL view can recreate its surface; onSurfaceCreated then posts a new
		// SurfaceTexture, which gets attached to the camera opened above.
		mGLView.onResume();
		mGLView.queueEvent(new Runnable() {
			@Override
			public void run() {
				mRenderer.setCameraPreviewSize(mCameraPreviewWidth, mCameraPreviewHeight);
			}
		});
	}

	/**
	 * Only the video sender is stopped here, since the audio sender stops in onPause. Each cleanup
	 * step has its own try block, so one failure does not skip the steps after it.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(PTVBroadcastingActivity.class.getName(), "onDestroy");

		// The video thread ends with the screen, and its end stops the broadcast on the server
		if (videoBroadcasterThread != null)
			videoBroadcasterThread.interrupt();

		try {
			if (multicastLock != null) {
				multicastLock.release();
				multicastLock = null;
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), e.getMessage(), e);
		}

		try {
			unbindService(connection);
		} catch (Exception e) {
			Log.e(getClass().getName(), e.getMessage(), e);
		}

		try {
			// Once the weak reference is cleared, later handler messages return early instead of
			// reaching this activity.
			mCameraHandler.invalidateHandler();
		} catch (Exception e) {
			Log.e(getClass().getName(), e.getMessage(), e);
		}
	}

	/**
	 * Throws if a camera is already held, so every call must be paired with releaseCamera in
	 * onPause. It prefers the first front-facing camera and falls back to the default camera.
	 */
	private void openCamera(int desiredWidth, int desiredHeight) {
		if (mCamera != null)
			throw new RuntimeException("camera already initialized");

		Camera.CameraInfo info = new Camera.CameraInfo();

		// Try to find a front-facing camera (e.g. for videoconferencing).
		int numCameras = Camera.getNumberOfCameras();
		for (int i = 0; i < numCameras; i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				mCamera = Camera.open(i);
				break;
			}
		}
		if (mCamera == null) {
			Log.d(PTVBroadcastingActivity.class.getName(), "No front-facing camera found; opening default");
			// Camera.open() returns null on devices without a back-facing camera, hence the check
			// below.
			mCamera = Camera.open(); // opens first back-facing camera
		}
		if (mCamera == null)
			throw new RuntimeException("Unable to open camera");

		Camera.Parameters parms = mCamera.getParameters();

		CameraUtils.choosePreviewSize(parms, desiredWidth, desiredHeight);

		// Give the camera a hint that we're recording video. This can have a big
		// impact on frame rate.
		parms.setRecordingHint(true);

		// leave the frame rate set to default
		mCamera.setParameters(parms);

		mCamera.setDisplayOrientation(90);

		// Read back after setParameters so the fields hold the size that was really applied.
		Camera.Size previewSize = parms.getPreviewSize();
		mCameraPreviewWidth = previewSize.width;
		mCameraPreviewHeight = previewSize.height;
	}

	/**
	 * Calls made while no camera is held do nothing.
	 */
	private void releaseCamera() {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
			Log.d(PTVBroadcastingActivity.class.getName(), "releaseCamera -- done");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Interrupting makes the audio loop end and close audioSocket; onResume does not start it
		// again.
		if (audioBroadcasterThread != null)
			audioBroadcasterThread.interrupt();

		try {
			mVideoEncoder.stopRecording();
		} catch (Exception e) {
			Log.e(getClass().getName(), e.getMessage(), e);
		}

		Log.d(PTVBroadcastingActivity.class.getName(), "onPause -- releasing camera");

		try {
            releaseCamera();
            // Queued before mGLView.onPause so the renderer frees its SurfaceTexture and program
            // on the GL thread while its EGL context still exists.
            mGLView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    mRenderer.notifyPausing();
                }
            });
            mGLView.onPause();
		} catch(Exception e){
		    Log.e(getClass().getName(), e.getMessage(), e);
        }
		Log.d(PTVBroadcastingActivity.class.getName(), "onPause complete");
	}

	/**
	 * Runs on the GL thread. The UI thread reaches it only through queueEvent, apart from
	 * changeFilterMode, which onCreate calls before rendering starts.
	 */
	private class CameraSurfaceRenderer implements GLSurfaceView.Renderer {
		private static final boolean VERBOSE = false;

		/**
		 * mRecordingStatus is -1 until onSurfaceCreated picks OFF or RESUMED; onDrawFrame moves it
		 * to ON when recording is enabled and back to OFF when it is disabled.
		 */
		private static final int RECORDING_OFF = 0;
		private static final int RECORDING_ON = 1;
		private static final int RECORDING_RESUMED = 2;
		private TextureMovieEncoderPacketized mVideoEncoder;
		private FullFrameRect mFullScreen;

		private final float[] mSTMatrix = new float[16];
		private int mTextureId;

		private SurfaceTexture mSurfaceTexture;
		private boolean mRecordingEnabled;
		private int mRecordingStatus;
		/**
		 * Starts at -1 so the first pre-increment yields 0.
		 */
		private int mFrameCount;

		// width/height of the incoming camera preview frames
		private boolean mIncomingSizeUpdated;
		private int mIncomingWidth;
		private int mIncomingHeight;

		/**
		 * Because mCurrentFilter starts at -1 and mNewFilter at 0, the first frame with a known
		 * size calls updateFilter.
		 */
		private int mCurrentFilter;
		private int mNewFilter;
		private final CameraHandler mCameraHandler;
		private final VideoEncoderCorePacketized.PacketReadyListener mPacketReadyListener;

		public CameraSurfaceRenderer(CameraHandler cameraHandler, TextureMovieEncoderPacketized movieEncoder,
				VideoEncoderCorePacketized.PacketReadyListener packetReadyListener) {
			mCameraHandler = cameraHandler;
			mVideoEncoder = movieEncoder;
			mPacketReadyListener = packetReadyListener;

			mTextureId = -1;

			mRecordingStatus = -1;
			mRecordingEnabled = false;

			mFrameCount = -1;
			mIncomingSizeUpdated = false;
			mIncomingWidth = mIncomingHeight = -1;

			// We could preserve the old filter mode, but currently not bothering.
			mCurrentFilter = -1;
			mNewFilter = 0;
		}

		public void changeFilterMode(int filter) {
			mNewFilter = filter;
		}

		/**
		 * Only mode 0 maps to a program, and any other mode throws. A new program is compiled only
		 * when its type differs from the current one; the size flag is then raised because the new
		 * program has not yet been given the texture size.
		 */
		public void updateFilter() {
			Log.d(CameraSurfaceRenderer.class.getName(), "Updating filter to " + mNewFilter);
			Texture2dProgram.ProgramType programType;

			switch (mNewFilter) {

			case 0:
				programType = Texture2dProgram.ProgramType.TEXTURE_EXT;
				break;
			default:
				throw new RuntimeException("Unknown filter mode " + mNewFilter);
			}

			// Do we need a whole new program? (We want to avoid doing this if we don't have
			// too -- compiling a program could be expensive.)
			if (programType != mFullScreen.getProgram().getProgramType()) {
				mFullScreen.changeProgram(new Texture2dProgram(programType));
				mIncomingSizeUpdated = true;
			}

			mCurrentFilter = mNewFilter;
		}

		/**
		 * Resetting the incoming size to -1 makes onDrawFrame skip drawing until onResume queues
		 * setCameraPreviewSize again.
		 */
		public void notifyPausing() {
			if (mSurfaceTexture != null) {
				Log.d(CameraSurfaceRenderer.class.getName(), "renderer pausing -- releasing SurfaceTexture");
				mSurfaceTexture.release();
				mSurfaceTexture = null;
			}
			if (mFullScreen != null) {
				mFullScreen.release(false); // assume the GLSurfaceView EGL context is about to be destroyed
				mFullScreen = null;
			}
			mIncomingHeight = mIncomingWidth = -1;
		}

		public void changeRecordingState(boolean isRecording) {
			Log.d(CameraSurfaceRenderer.class.getName(), "changeRecordingState: was " + mRecordingEnabled + " now " + isRecording);
			mRecordingEnabled = isRecording;
		}

		public void setCameraPreviewSize(int width, int height) {
			Log.d(CameraSurfaceRenderer.class.getName(), "setCameraPreviewSize");
			mIncomingWidth = width;
			mIncomingHeight = height;
			mIncomingSizeUpdated = true;
		}

		@Override
		public void onSurfaceCreated(GL10 unused, EGLConfig config) {
			Log.d(CameraSurfaceRenderer.class.getName(), "onSurfaceCreated");

			mRecordingEnabled = mVideoEncoder.isRecording();
			if (mRecordingEnabled)
				mRecordingStatus = RECORDING_RESUMED;
			else
				mRecordingStatus = RECORDING_OFF;

			mFullScreen = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
			mTextureId = mFullScreen.createTextureObject();
			mSurfaceTexture = new SurfaceTexture(mTextureId);

			mCameraHandler.sendMessage(mCameraHandler.obtainMessage(CameraHandler.MSG_SET_SURFACE_TEXTURE, mSurfaceTexture));
		}

		@Override
		public void onSurfaceChanged(GL10 unused, int width, int height) {
			Log.d(CameraSurfaceRenderer.class.getName(), "onSurfaceChanged " + width + "x" + height);

		}

		@Override
		public void onDrawFrame(GL10 unused) {
			if (VERBOSE)
				Log.d(CameraSurfaceRenderer.class.getName(), "onDrawFrame tex=" + mTextureId);
			mSurfaceTexture.updateTexImage();

			if (mRecordingEnabled) {
				switch (mRecordingStatus) {
				case RECORDING_OFF:
					Log.d(CameraSurfaceRenderer.class.getName(), "START recording");
					// start recording
					mVideoEncoder.startRecording(new TextureMovieEncoderPacketized.EncoderConfig(144, 176, mPacketReadyListener, EGL14.eglGetCurrentContext()));
					mRecordingStatus = RECORDING_ON;
					break;
				case RECORDING_RESUMED:
					Log.d(CameraSurfaceRenderer.class.getName(), "RESUME recording");
					mVideoEncoder.updateSharedContext(EGL14.eglGetCurrentContext());
					mRecordingStatus = RECORDING_ON;
					break;
				case RECORDING_ON:
					break;
				default:
					throw new RuntimeException("unknown status " + mRecordingStatus);
				}
			} else {
				switch (mRecordingStatus) {
				case RECORDING_ON:
				case RECORDING_RESUMED:
					Log.d(CameraSurfaceRenderer.class.getName(), "STOP recording");
					// stop recording
					mVideoEncoder.stopRecording();
					mRecordingStatus = RECORDING_OFF;

					// callback
					mPacketReadyListener.streamFinished();
					break;
				case RECORDING_OFF:
					break;
				default:
					throw new RuntimeException("unknown status " + mRecordingStatus);
				}
			}

			// The encoder gets the frame even when the size is still unknown and the on-screen
			// draw below is skipped.
			mVideoEncoder.setTextureId(mTextureId);
			mVideoEncoder.frameAvailable(mSurfaceTexture);

			if ((mIncomingWidth <= 0) || (mIncomingHeight <= 0)) {
				// too early; camera not ready yet
				Log.i(CameraSurfaceRenderer.class.getName(), "Drawing before incoming texture size set; skipping");
				return;
			}

			if (mCurrentFilter != mNewFilter)
				updateFilter();

			if (mIncomingSizeUpdated) {
				mFullScreen.getProgram().setTexSize(mIncomingWidth, mIncomingHeight);
				mIncomingSizeUpdated = false;
			}

			mSurfaceTexture.getTransformMatrix(mSTMatrix);
			mFullScreen.drawFrame(mTextureId, mSTMatrix);
			boolean showBox = (mRecordingStatus == RECORDING_ON);
			// Frame counts 0-3 have bit 2 clear and draw the red box, 4-7 do not, and 8-11 draw
			// again, so while recording the box blinks in runs of four frames.
			if (showBox && (++mFrameCount & 0x04) == 0)
				drawBox();

			if (VERBOSE)
				Log.d(CameraSurfaceRenderer.class.getName(), "DONE drawing");
		}

		/**
		 * The scissor limits the red clear to a 100x100-pixel square at the bottom-left of the
		 * view; disabling it afterwards keeps later draws from being clipped.
		 */
		private void drawBox() {
			GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
			GLES20.glScissor(0, 0, 100, 100);
			GLES20.glClearColor(1.0f, 0.0f, 0.0f, 1.0f);
			GLES20.glClear(GL10.GL_COLOR_BUFFER_BIT);
			GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
		}
	}

	/**
	 * Handles camera operation requests from other threads. Necessary because the Camera must only be accessed from
	 * one thread.
	 * <p/>
	 * The object is created on the UI thread, and all handlers run there. Messages are sent from other threads,
	 * using
	 * sendMessage().
	 */
	private static class CameraHandler extends Handler {
		public static final int MSG_SET_SURFACE_TEXTURE = 0;

		// Weak reference to the Activity; only access this from the UI thread.
		private final WeakReference<PTVBroadcastingActivity> mWeakActivity;

		public CameraHandler(PTVBroadcastingActivity activity) {
			mWeakActivity = new WeakReference<>(activity);
		}

		// Prevent leaks
		public void invalidateHandler() {
			mWeakActivity.clear();
		}

		/**
		 * After invalidateHandler, messages are logged and dropped; any what value other than
		 * MSG_SET_SURFACE_TEXTURE throws.
		 */
		@Override
		public void handleMessage(Message inputMessage) {
			int what = inputMessage.what;
			Log.d(CameraHandler.class.getName(), "CameraHandler [" + this + "]: what=" + what);

			PTVBroadcastingActivity activity = mWeakActivity.get();
			if (activity == null) {
				Log.w(CameraHandler.class.getName(), "CameraHandler.handleMessage: activity is null");
				return;
			}

			switch (what) {
			case MSG_SET_SURFACE_TEXTURE:
				activity.handleSetSurfaceTexture((SurfaceTexture) inputMessage.obj);
				break;
			default:
				throw new RuntimeException("unknown msg " + what);
			}
		}
	}

	/**
	 * The listener is set before the preview starts, so the first camera frame already triggers
	 * requestRender. This requires mCamera to be open, which onResume ensures before resuming the
	 * GL view.
	 */
	private void handleSetSurfaceTexture(SurfaceTexture st) {
		st.setOnFrameAvailableListener(this);
		try {
			mCamera.setPreviewTexture(st);
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
		mCamera.startPreview();
	}

	@Override
	public void streamFinished() {
		// Ending VideoBroadcasterThread's loop makes it call stopPTV.
		videoBroadcasterThread.interrupt();
	}

	@Override
	public void packetReady(byte[] packetData) {
        Log.d(PTVBroadcastingActivity.class.getName(), "Packet is ready, size is " + String.valueOf(packetData.length));

        try {
            // Packet encryption, one packet at a time as the audio thread shares the cipher
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // close() runs doFinal, which resets the cipher to its initial key and IV, so each
            // packet is encrypted on its own. PKCS5 padding rounds up to 16 bytes: a 1000-byte
            // packet becomes 1008.
            synchronized (cipher) {
                CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);
                cipherOutputStream.write(packetData);
                cipherOutputStream.flush();
                cipherOutputStream.close();
            }
            byte[] encryptedFrame = outputStream.toByteArray();

            // If size of a frame is bigger than 1KB and the frame buffer holds more than
            // 5 seconds of video, clear txBuffer to eliminate lag
            if(encryptedFrame.length > 1000 && txBuffer.size() > BroadcastingUtilities.getPTVFrameRate(sharedPreferences) * 5)
                txBuffer.clear();

            txBuffer.addLast(encryptedFrame);
        } catch (Exception e) {
            Log.e(PTVBroadcastingActivity.class.getName(), e.getMessage(), e);
        }
	}

	@Override
	public void csd0Ready(ByteBuffer csd0) {
	    // Copy contents into a stable byte[] array
	    byte[] b = new byte[csd0.remaining()];
	    csd0.get(b);

	    // Log CSD0, put into static var for later retrieval
	    Log.i(PTVBroadcastingActivity.class.getName(), "CSD0 buffer is ready, contents are: " + Base64.encodeToString(b, Base64.URL_SAFE));
	    PTVBroadcastingActivity.csd0 = b;
	}

	@Override
	public void csd1Ready(ByteBuffer csd1) {
		// Copy contents into a stable byte[] array
	    byte[] b = new byte[csd1.remaining()];
	    csd1.get(b);

	    // Log CSD1, put into static var for later retrieval
	    Log.i(PTVBroadcastingActivity.class.getName(), "CSD1 buffer is ready, contents are: " + Base64.encodeToString(b, Base64.URL_SAFE));
	    PTVBroadcastingActivity.csd1 = b;
	}

	// Called when a new frame is available
	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
		// May arrive on any thread; requestRender only schedules a draw on the GL thread.
		mGLView.requestRender();
	}

	private class AudioBroadcasterThread extends Thread {
		@Override
		public void run() {
			// Waits for the cipher as well as the codec data, since every audio frame is
			// encrypted.
			while(cipher == null || csd0 == null || csd1 == null)
				SystemClock.sleep(500);

			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

			AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER,
					BroadcastingUtilities.getPTTSampleRate(sharedPreferences), AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, BroadcastingUtilities.getPTTRecordBufferSize(sharedPreferences));

			// Each read fills this same buffer with the configured frame size, which is fetched
			// again from preferences on each call.
			byte[] frame = new byte[BroadcastingUtilities.getPTTFrameSizeBytes(sharedPreferences)];
			recorder.startRecording();
			while (!isInterrupted()) {
				try {
					recorder.read(frame, 0, BroadcastingUtilities.getPTTFrameSizeBytes(sharedPreferences));
					InetAddress multicastAddress = BroadcastingPreferences.getPTVMulticastAddress();

					// Broadcasting
                    try {
                        // Packet encryption, one frame at a time as the video packets share the cipher
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        // A 320-byte frame, already a multiple of 16, gains a whole padding block
                        // and is sent as 336 bytes.
                        synchronized (cipher) {
                            CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);
                            cipherOutputStream.write(frame);
                            cipherOutputStream.flush();
                            cipherOutputStream.close();
                        }
                        byte[] encryptedFrame = outputStream.toByteArray();

                        // Same group address as the video, but on the separate port given by
                        // getPTVAudioPort.
                        DatagramPacket datagramPacket = new DatagramPacket(encryptedFrame, encryptedFrame.length, multicastAddress, BroadcastingUtilities.getPTVAudioPort(sharedPreferences));
                        audioSocket.send(datagramPacket);

                        com.calrevex.app.utils.Log.d(getClass().getName(), "Audio fragment sent");
                    } catch (IOException e) {
                        Log.e(getClass().getName(), e.getMessage());
                    }
				} catch (Exception e) {
					Log.e(getClass().getName(), e.getMessage());
				}
			}

			// CleanUp
			recorder.stop();
			audioSocket.close();
			recorder.release();
		}

	}

	private class VideoBroadcasterThread extends Thread {

		@Override
		public void run() {
			// interrupted() tests and clears the flag. If the interrupt comes while the buffer is
			// empty, removeFirst throws NoSuchElementException, the catch logs it, and this check
			// then ends the loop.
			while (!interrupted()) {
				try {
					while (txBuffer.isEmpty() && !isInterrupted()) {
						SystemClock.sleep(100);
					}

					byte[] toBroadcast = txBuffer.removeFirst(); // get the
																 // first packet
					Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);

					// Number of fragments = packet size / size of a data block + 1
					short fragments = (short) (toBroadcast.length
							/ BroadcastingUtilities.getPTVFragmentSize(sharedPreferences) + 1);

					// CRC32
					CRC32 crc32 = new CRC32();
					// The CRC covers the whole encrypted packet, not each fragment separately.
					crc32.update(toBroadcast);
					long crcVal = crc32.getValue();

					// A 2500-byte packet with a 1000-byte fragment size gives 3 fragments: 0-1000,
					// 1000-2000 and 2000-3000. copyOfRange pads the last one with 500 zero bytes,
					// and every fragment is sent with the full packet length and CRC.
					for (byte fragment = 0; fragment < fragments; fragment++) {
						byte[] toBroadcastFragment = Arrays.copyOfRange(toBroadcast,
								BroadcastingUtilities.getPTVFragmentSize(sharedPreferences) * fragment,
								BroadcastingUtilities.getPTVFragmentSize(sharedPreferences) * (fragment + 1));

						// With a reduplication rate of 3, each fragment goes out 3 times with the
						// configured pause after each send, so 3 fragments make 9 datagrams.
						for (int i = 0; i < BroadcastingUtilities.getPTVReduplicationRate(sharedPreferences); i++) {
							BroadcastingUtilities.broadcastVideoFragment(fragment, toBroadcast.length, crcVal,
									toBroadcastFragment, videoSocket, sharedPreferences);
							SystemClock.sleep(
									BroadcastingUtilities.getPTVReduplicationTimeout(sharedPreferences));
						}
					}
				} catch (Exception e) {
					Log.e(PTVBroadcastingActivity.class.getName(), e.getMessage());
				}
			}

			// CleanUp
			NetworkManager networkManager = CalrevexApplication.getNetworkManager();
			// Reached whether the interrupt came from onDestroy or from streamFinished.
			CalrevexApplication.getBroadcastingStateMachine().stopPTV(networkManager);
		}
	};

	private ServiceConnection connection = new ServiceConnection() {
		/** Called when we have been connected to an existing SIP Service. */
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Stored for startPTV; the helper thread in onCreate reads whatever value is set by
			// then.
			service = ISipService.Stub.asInterface(binder);
		}

		/** Called when we have been disconnected from the SIP Service. */
		@Override
		public void onServiceDisconnected(ComponentName className) {
			service = null;
		}
	};

	class PTVExceptionHandler implements Thread.UncaughtExceptionHandler {
		/**
		 * Captured when the object is built, which happens before onCreate installs this handler,
		 * so it holds the previous default handler.
		 */
		Thread.UncaughtExceptionHandler defExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

		public PTVExceptionHandler() {
		}

		@Override
		public void uncaughtException(Thread t, Throwable e) {
			// Logs the failure, stops the broadcast through the state machine, then kills the
			// whole process so no thread keeps running.
			Log.unhandledException(t, e);

			NetworkManager networkManager = CalrevexApplication.getNetworkManager();
			CalrevexApplication.getBroadcastingStateMachine().stopPTV(networkManager);

			// Force close the app
			int pid = Process.myPid();
			Process.killProcess(pid);
		}
	}
}
