/*
 * Captures microphone audio on its own thread and sends each frame, AES-encrypted, as a UDP
 * datagram to the push-to-talk multicast address and port from the broadcasting preferences. run
 * calls init once, then alternates between a send loop and a wait. The thread starts paused:
 * resumeAudio sets the recording flag and wakes it, pauseAudio ends the send loop, and shutdown
 * also ends the outer loop so the socket and recorder are released. All three share the object's
 * monitor with the wait in run.
 */
package com.calrevex.app.broadcasting.ptt;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.calrevex.app.R;
import com.calrevex.app.broadcasting.BroadcastingPreferences;
import com.calrevex.app.broadcasting.BroadcastingUtilities;
import com.calrevex.app.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

public class Recorder extends Thread {

	private final Context context;
	private volatile boolean recording = false;
	private volatile boolean running = true;
	private AudioRecord recorder;
	private DatagramSocket socket;
	private SharedPreferences sharedPreferences;
	private byte[] frame;
	private Cipher cipher;

	public Recorder(Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		init();
		while (isRunning()) {
			recorder.startRecording();
			while (isRecording()) {
				// The read asks for the configured frame size, the same length init gave the
				// buffer, and the whole buffer is then encrypted.
				recorder.read(frame, 0,
						BroadcastingUtilities.getPTTFrameSizeBytes(sharedPreferences));
				InetAddress addr = BroadcastingPreferences.getPTTMulticastAddress();
				try {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					CipherOutputStream cos = new CipherOutputStream(baos, cipher);
					cos.write(frame);
					cos.flush();
					// Closing finishes the cipher, so each frame is padded and encrypted on its
					// own and the cipher is left ready for the next one; with PKCS5 padding a
					// 320-byte frame comes out as 336 bytes.
					cos.close();
					byte[] encryptedFrame = baos.toByteArray();
					DatagramPacket packet = new DatagramPacket(encryptedFrame,
							encryptedFrame.length, addr,
							BroadcastingUtilities.getPTTPort(sharedPreferences));
					socket.send(packet);
					CRC32 checksum = new CRC32();
					checksum.update(frame, 0, frame.length);
				} catch (IOException e) {
					Log.e(getClass().getName(), e.getMessage());
				}
			}
			recorder.stop();
			// Sleep until resumeAudio() or shutdown() wakes the thread, unless one came already
			synchronized (this) {
				try {
					if (isRunning() && !isRecording())
						wait();
				} catch (InterruptedException e) {
					Log.e(getClass().getName(), e.getMessage());
				}
			}
		}
		socket.close();
		recorder.release();
	}

	private void init() {
		try {
			Log.i(getClass().getName(), "Stepped into recorder initiation");
			socket = new DatagramSocket();
			sharedPreferences = context.getSharedPreferences(
					context.getString(R.string.broadcasting_preferences_name), Context.MODE_PRIVATE);
			frame = new byte[BroadcastingUtilities.getPTTFrameSizeBytes(sharedPreferences)];
			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
					BroadcastingUtilities.getPTTSampleRate(sharedPreferences),
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
					BroadcastingUtilities.getPTTRecordBufferSize(sharedPreferences));
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			IvParameterSpec iv = new IvParameterSpec(BroadcastingPreferences.ENCRYPTION_IV);
			// The cipher is built once and reused for every frame, with the key held by
			// PTTActivity and the fixed IV from BroadcastingPreferences; decryption needs that
			// same key and IV.
			cipher.init(Cipher.ENCRYPT_MODE, PTTActivity.key, iv);
			Log.i(getClass().getName(), "Recorder initiation finished");
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | SocketException
				| InvalidKeyException | InvalidAlgorithmParameterException e) {
			Log.e(getClass().getName(), e.getMessage());
		}
	}

	private synchronized boolean isRunning() {
		return running;
	}

	private synchronized boolean isRecording() {
		return recording;
	}

	/**
	 * Only clears the flag; run sees it after its current frame, stops the recorder and waits.
	 */
	public synchronized void pauseAudio() {
		recording = false;
	}

	public synchronized void resumeAudio() {
		recording = true;
		this.notify();
	}

	/**
	 * Clearing recording as well as running ends the send loop, and notify wakes a waiting run so
	 * it leaves the outer loop and releases the socket and recorder.
	 */
	public synchronized void shutdown() {
		pauseAudio();
		running = false;
		this.notify();
	}
}
