/*
 * Plays a broadcast channel's video and audio received over multicast, decrypting both with a
 * static AES cipher. onCreate derives the group address from the channel, joins through the
 * broadcasting state machine off the UI thread, then builds the decoder, Receiver and
 * SurfaceRenderer, and a second later starts the audio thread and enables decoding. The Receiver
 * hands reassembled video packets to onPacketReassembled, which decrypts them and passes them to
 * the renderer, whose state follows the surface lifecycle. The key and codec config arrive through
 * static setters, and both paths wait for them. onPause, onResume and onDestroy stop, restart and
 * tear down these parts.
 */
package com.calrevex.app.broadcasting.ptv;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.normetix.api.ISipService;
import com.calrevex.app.CalrevexApplication;
import com.calrevex.app.R;
import com.calrevex.app.broadcasting.BroadcastingPreferences;
import com.calrevex.app.broadcasting.BroadcastingUtilities;
import com.calrevex.app.broadcasting.ptt.Player;
import com.calrevex.app.network.NetworkManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class PTVReceivingActivity extends Activity implements Receiver.ReceiverCallback {

	private SurfaceRenderer mSurfaceRenderer;
	private SurfaceView mSurfaceView;
	private SurfacePacketDecoder mSurfacePacketDecoder;
	private Receiver mReceiver;
	private WifiManager.MulticastLock multicastLock;
	private AudioReceiverThread audioReceiverThread;
	private int channel;
	private ISipService service;
	/**
	 * These are static so the setters reach whichever instance is open; the audio thread polls
	 * until the cipher and both buffers exist.
	 */
	private static ByteBuffer csd0;
	private static ByteBuffer csd1;
	private static SecretKey key;
	private static Cipher cipher;

	private ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			service = ISipService.Stub.asInterface(binder);
		}

		public void onServiceDisconnected(ComponentName className) {
			service = null;
		}
	};

	/**
	 * Decodes the URL-safe Base64 key and replaces the decrypt cipher; AES accepts only 16, 24 or
	 * 32 key bytes, so another length makes init throw InvalidKeyException. The IV is the same
	 * constant the Recorder encrypts with.
	 */
	public static void setNewKey(String newKey) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException {
		key = new SecretKeySpec(Base64.decode(newKey, Base64.URL_SAFE), "AES");
		cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		IvParameterSpec iv = new IvParameterSpec(BroadcastingPreferences.ENCRYPTION_IV);
		cipher.init(Cipher.DECRYPT_MODE, key, iv);
	}

	public static void setCSD0(String data) {
		csd0 = ByteBuffer.wrap(Base64.decode(data, Base64.URL_SAFE));
	}

	public static void setCSD1(String data) {
		csd1 = ByteBuffer.wrap(Base64.decode(data, Base64.URL_SAFE));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ptv_receiving_activity);
		stopService(new Intent(PTVReceivingActivity.this, Player.class));
		Intent intent = new Intent("com.normetix.service.SipService");
		intent.setPackage(getPackageName());
		bindService(intent, connection, Context.BIND_AUTO_CREATE);
		// A missing channel extra gives -1 and finish; finish only schedules the close, so the
		// steps below still run.
		channel = getIntent().getIntExtra(getString(R.string.broadcasting_channel), -1);
		if (channel != -1) {
			SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(
					getApplicationContext().getString(R.string.broadcasting_preferences_name),
					Context.MODE_PRIVATE);
			String multicastPrefix = BroadcastingUtilities.getMulticastPrefix(sharedPreferences);
			InetAddress inetAddress = null;
			try {
				// The group address is the configured prefix with the channel as its last part, so
				// channel 5 appends ".5".
				inetAddress = InetAddress.getByName(multicastPrefix + "." + String.valueOf(channel));
			} catch (UnknownHostException e) {
				Log.e(getClass().getName(), e.getMessage(), e);
				throw new RuntimeException("Wrong network address");
			}
			BroadcastingPreferences.setPTVMulticastAddress(inetAddress);
		} else {
			finish();
		}
		// Joining runs off the UI thread and posts each view change back with runOnUiThread; on
		// failure a toast is shown and the activity closes without building the decoder.
		new Thread(new Runnable() {

			@Override
			public void run() {
				NetworkManager manager = CalrevexApplication.getNetworkManager();
				if (!CalrevexApplication.getBroadcastingStateMachine().joinPTV(channel, manager)) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(PTVReceivingActivity.this, "PTV join operation failed", Toast.LENGTH_LONG).show();
							finish();
						}

					});
					return;
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						findViewById(R.id.progressBar).setVisibility(View.GONE);
						findViewById(R.id.playMovie_afl).setVisibility(View.VISIBLE);
						TextView status = (TextView) findViewById(R.id.textView);
						status.setText("Initiating decoder...");
						mSurfacePacketDecoder = new SurfacePacketDecoder(PTVReceivingActivity.this);
						mReceiver = new Receiver(PTVReceivingActivity.this);
						mReceiver.startReceiving();
						mSurfaceRenderer = new SurfaceRenderer(mSurfacePacketDecoder);
						mSurfaceView = (SurfaceView) findViewById(R.id.playMovie_surface);
						// Registering the renderer as the surface callback lets surfaceCreated set
						// its state and surface before any packet is decoded.
						mSurfaceView.getHolder().addCallback(mSurfaceRenderer);
					}
				});
				// audioReceiverThread is only assigned in the next post, so until then onResume
				// and onPause see null.
				SystemClock.sleep(1000);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						TextView status = (TextView) findViewById(R.id.textView);
						status.setText("Receiving frames");
						audioReceiverThread = new AudioReceiverThread();
						audioReceiverThread.setPriority(Thread.MAX_PRIORITY);
						audioReceiverThread.start();
						mSurfaceRenderer.changeDecodingState(true);
					}
				});
			}
		}).start();
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		multicastLock = wifi.createMulticastLock("PTVMulticastLock");
		// The lock is reference counted and acquired once here; onDestroy releases it once and
		// nulls the field so it is not released twice.
		multicastLock.setReferenceCounted(true);
		multicastLock.acquire();
	}

	@Override
	public Context getContext() {
		return getApplicationContext();
	}

	@Override
	public void onPacketReassembled(byte[] data) {
		com.calrevex.app.utils.Log.d(PTVReceivingActivity.class.getName(), "Packet reassembled, size is " + data.length);
		if (key != null) {
			try {
				// One packet at a time, as the audio thread shares the cipher
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				synchronized (cipher) {
					CipherOutputStream cos = new CipherOutputStream(baos, cipher);
					cos.write(data);
					cos.flush();
					cos.close();
				}
				byte[] packetData = baos.toByteArray();
				if (csd0 != null && csd1 != null) {
					mSurfaceRenderer.onPacketReceived(packetData);
				}
			} catch (IOException e) {
				com.calrevex.app.utils.Log.e(PTVReceivingActivity.class.getName(), e.getMessage(), e);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		com.calrevex.app.utils.Log.d(PTVReceivingActivity.class.getName(), "onResume");
		AspectFrameLayout layout = (AspectFrameLayout) findViewById(R.id.playMovie_afl);
		layout.setAspectRatio((double) 9 / 11);
		// onPause stopped the audio of an earlier visit
		if (audioReceiverThread != null) {
			audioReceiverThread = new AudioReceiverThread();
			audioReceiverThread.setPriority(Thread.MAX_PRIORITY);
			audioReceiverThread.start();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		com.calrevex.app.utils.Log.d(PTVReceivingActivity.class.getName(), "onPause");
		try {
			// The thread is null until onCreate's delayed step runs, so a pause before then throws
			// here and the exception is only logged.
			audioReceiverThread.interrupt();
		} catch ( Exception e ) {
			com.calrevex.app.utils.Log.e(getClass().getName(), e.getMessage(), e);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		com.calrevex.app.utils.Log.d(PTVReceivingActivity.class.getName(), "onDestroy");
		// Each teardown step has its own try so that one failure, such as a field left null when
		// setup never ran, does not skip the rest.
		try {
			if (multicastLock != null) {
				multicastLock.release();
				multicastLock = null;
			}
		} catch( Exception e ) {
			com.calrevex.app.utils.Log.e(getClass().getName(), e.getMessage(), e);
		}
		try {
			mSurfacePacketDecoder.stopDecoding();
		} catch ( Exception e ) {
			com.calrevex.app.utils.Log.e(getClass().getName(), e.getMessage(), e);
		}
		try {
			unbindService(connection);
		} catch ( Exception e ) {
			com.calrevex.app.utils.Log.e(getClass().getName(), e.getMessage(), e);
		}
		try {
			mReceiver.stopReceiving();
		} catch ( Exception e ) {
			com.calrevex.app.utils.Log.e(getClass().getName(), e.getMessage(), e);
		}
	}

	private class SurfaceRenderer implements SurfaceHolder.Callback {

		/**
		 * OFF means no decoder is bound to a surface, ON means decoding to the current surface,
		 * and RESUMED means a new surface arrived while the decoder kept running. The initial -1
		 * is none of these, so a packet before the first surfaceCreated reaches a default branch
		 * and throws.
		 */
		private static final int RENDERING_OFF = 0;
		private static final int RENDERING_ON = 1;
		private static final int RENDERING_RESUMED = 2;
		private final SurfacePacketDecoder mVideoDecoder;
		private int mDecodingStatus;
		private boolean mDecodingEnabled;
		private Surface mSurface;

		public SurfaceRenderer(SurfacePacketDecoder decoder) {
			mVideoDecoder = decoder;
			mDecodingStatus = -1;
			mDecodingEnabled = false;
		}

		public void changeDecodingState(boolean state) {
			Log.d(SurfaceRenderer.class.getName(), "changeDecodingState: was " + mDecodingEnabled
					+ " now " + state);
			mDecodingEnabled = state;
		}

		/**
		 * Brings the decoder to the wanted state before the packet goes on: enabled and OFF starts
		 * decoding on the surface with both codec config buffers, enabled and RESUMED moves the
		 * running decoder to the new surface, and disabled stops it. Every call that does not
		 * throw ends in packetAvailable.
		 */
		public void onPacketReceived(byte[] data) {
			Log.d(SurfaceRenderer.class.getName(), "packetData passed to decoder");
			if (mDecodingEnabled) {
				switch (mDecodingStatus) {
				case RENDERING_ON:
					break;
				case RENDERING_RESUMED:
					Log.d(SurfaceRenderer.class.getName(), "RESUME recording");
					mVideoDecoder.updateSurface(mSurface);
					mDecodingStatus = RENDERING_ON;
					break;
				case RENDERING_OFF:
					// Not on a destroyed surface; surfaceCreated brings the next one
					if (mSurface == null) {
						break;
					}
					Log.d(SurfaceRenderer.class.getName(), "START recording");
					mVideoDecoder.startDecoding(new SurfacePacketDecoder.DecoderConfig(csd0, csd1,
							mSurface));

					mDecodingStatus = RENDERING_ON;
					break;
				default:
					throw new RuntimeException("unknown status " + mDecodingStatus);
				}
			} else {
				switch (mDecodingStatus) {
				case RENDERING_RESUMED:
				case RENDERING_ON:
					Log.d(SurfaceRenderer.class.getName(), "STOP recording");
					mVideoDecoder.stopDecoding();
					mDecodingStatus = RENDERING_OFF;
					break;
				case RENDERING_OFF:
					break;
				default:
					throw new RuntimeException("unknown status " + mDecodingStatus);
				}
			}
			mVideoDecoder.packetAvailable(data);
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			Log.d(SurfaceRenderer.class.getName(), "onSurfaceCreated");
			// The flag follows the decoder, so a decoder that kept running through a surface loss
			// moves to the new surface with the next packet, while one that never started stays
			// off until changeDecodingState(true).
			mDecodingEnabled = mVideoDecoder.isDecoding();
			if (mDecodingEnabled) {
				mDecodingStatus = RENDERING_RESUMED;
			} else {
				mDecodingStatus = RENDERING_OFF;
			}
			mSurface = holder.getSurface();
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			mDecodingStatus = RENDERING_OFF;
			mSurface = null;
		}

	}

	private class AudioReceiverThread extends Thread {
		@Override
		public void run() {
			// Wait until the key and codec config have been received
			while (cipher == null || csd0 == null || csd1 == null) {
				SystemClock.sleep(500);
			}
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(
					getString(R.string.broadcasting_preferences_name), Context.MODE_PRIVATE);
			AudioTrack player = new AudioTrack(AudioManager.STREAM_MUSIC,
					BroadcastingUtilities.getPTTSampleRate(sharedPreferences),
					AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
					BroadcastingUtilities.getPTTTrackBufferSize(sharedPreferences),
					AudioTrack.MODE_STREAM);
			MulticastSocket socket = null;
			try {
				// The socket binds to the group address and audio port, then joins the group; if
				// either step fails the thread ends before playback starts.
				socket = new MulticastSocket(new InetSocketAddress(
						BroadcastingPreferences.getPTVMulticastAddress(),
						BroadcastingUtilities.getPTVAudioPort(sharedPreferences)));
				socket.joinGroup(BroadcastingPreferences.getPTVMulticastAddress());
			} catch (IOException e1) {
				com.calrevex.app.utils.Log.e(getClass().getName(), e1.getMessage());
				return;
			}
			// One packet and buffer, sized to an encrypted frame, are reused for every receive.
			DatagramPacket packet = new DatagramPacket(new byte[BroadcastingUtilities
					.getPTTEncryptedFrameSize(sharedPreferences)],
					BroadcastingUtilities.getPTTEncryptedFrameSize(sharedPreferences));
			player.play();
			// The interrupt from onPause ends this loop, but the flag is only checked after a
			// receive returns.
			while (!isInterrupted()) {
				try {
					socket.receive(packet);
					// One frame at a time, as the video packets share the cipher
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					synchronized (cipher) {
						CipherOutputStream cos = new CipherOutputStream(baos, cipher);
						// getData returns the whole buffer, which is decrypted as one frame;
						// closing the stream finishes the cipher and leaves it ready for the next
						// frame.
						cos.write(packet.getData());
						cos.flush();
						cos.close();
					}
					byte[] decryptedFrame = baos.toByteArray();
					com.calrevex.app.utils.Log.d(getClass().getName(), "Audio fragment received");
					player.write(decryptedFrame, 0, decryptedFrame.length);
				} catch (IOException e) {
					com.calrevex.app.utils.Log.e(getClass().getName(), e.getMessage());
				}
			}
			player.stop();
			player.release();
		}
	}

}
