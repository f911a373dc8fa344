/*
 * Reads the broadcasting settings stored as strings in SharedPreferences, derives audio buffer and
 * packet sizes from them, and builds and parses the UDP packets that carry PTV video fragments.
 * Each numeric getter parses its string preference; a missing key falls back to an empty string,
 * which makes Integer.parseInt throw NumberFormatException. The send and receive methods share one
 * 16-byte header layout and both rely on the configured fragment size, so sender and receiver must
 * use the same setting.
 */
package com.calrevex.app.broadcasting;

import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.util.Pair;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Broadcasting preference accessors and PTV video fragment send/receive
 */
public abstract class BroadcastingUtilities {
    private static final boolean VERBOSE = false;

    /**
     * Rounds bufferSize up to the next multiple of the PTT frame size. For example, a configured
     * frame of 320 bytes gives a frame size of 160, and a buffer of 700 becomes 5 * 160 = 800.
     */
    private static int ceil(int bufferSize, SharedPreferences sharedPreferences) {
        int frameSize = getPTTFrameSize(sharedPreferences);
        return (int) Math.ceil((double) bufferSize / frameSize) * frameSize;
    }

    /**
     * Returns the larger of the sample rate value and the platform's minimum mono 16-bit recording
     * buffer rounded up to whole frames; with a sample rate of 8000 and a rounded minimum of 640,
     * the result is 8000.
     */
    public static int getPTTRecordBufferSize(SharedPreferences sharedPreferences) {
        int sampleRate = getPTTSampleRate(sharedPreferences);
        return Math.max(sampleRate,
                        ceil(AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT),
                             sharedPreferences));
    }

    /**
     * Returns at least one frame; otherwise the platform's minimum mono 16-bit playback buffer
     * rounded up to whole frames.
     */
    public static int getPTTTrackBufferSize(SharedPreferences sharedPreferences) {
        int sampleRate = getPTTSampleRate(sharedPreferences);
        int frameSize = getPTTFrameSize(sharedPreferences);
        return Math.max(frameSize,
                        ceil(AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT),
                             sharedPreferences));
    }

    public static int getPTTSampleRate(SharedPreferences sharedPreferences) {
        return Integer.parseInt(sharedPreferences.getString("ptt_sample_rate", ""));
    }

    /**
     * Halves the configured byte count to get 16-bit samples, so an odd byte count loses its last
     * byte.
     */
    public static int getPTTFrameSize(SharedPreferences sharedPreferences) {
        return getPTTFrameSizeBytes(sharedPreferences) / 2;
    }

    public static int getPTTFrameSizeBytes(SharedPreferences sharedPreferences) {
        return Integer.parseInt(sharedPreferences.getString("ptt_frame_size", ""));
    }

    public static int getPTTEncryptedFrameSize(SharedPreferences sharedPreferences) {
        return getPTTFrameSizeBytes(sharedPreferences) + 16;
    }

    public static int getPTVFragmentSize(SharedPreferences sharedPreferences) {
        return Integer.parseInt(sharedPreferences.getString("ptv_frame_size", ""));
    }

    /**
     * Adds two 4-byte ints and one 8-byte long to the fragment size, giving fragment size plus 16;
     * a fragment size of 1000 gives 1016 bytes.
     */
    public static int getPTVPackageSize(SharedPreferences sharedPreferences) {
        return getPTVFragmentSize(sharedPreferences) + Integer.SIZE / 8 + Integer.SIZE / 8 + Long.SIZE / 8;
    } //no matter what is the net payload size, but size of UDP packet is UDP_HEADER + this number::

    /**
     * Sends one fragment as a single datagram to the PTV multicast address and port. Bytes 0-3
     * hold the fragment id, bytes 4-7 the total fragment count and bytes 8-15 the crc32 value,
     * followed by the payload; the numbers are big-endian, as ByteBuffer writes them by default. A
     * payload of any length other than the configured fragment size throws RuntimeException before
     * anything is sent.
     */
    public static void broadcastVideoFragment(int fragmentId, int totalNumberOfFragments, long crc32, byte[] fragmentData,
                                              DatagramSocket socket, SharedPreferences sharedPreferences)
            throws IOException {
        if (fragmentData.length != getPTVFragmentSize(sharedPreferences)) {
            throw new RuntimeException("Video fragment length not equal to FRAGMENT_SIZE");
        }

        byte[] byteArrayVideoPackage = new byte[getPTVPackageSize(sharedPreferences)];
        System.arraycopy(ByteBuffer.allocate(4).putInt(fragmentId).array(), 0, byteArrayVideoPackage, 0, 4);
        System.arraycopy(ByteBuffer.allocate(4).putInt(totalNumberOfFragments).array(), 0, byteArrayVideoPackage, 4, 4);
        System.arraycopy(ByteBuffer.allocate(8).putLong(crc32).array(), 0, byteArrayVideoPackage, 8, 8);
        System.arraycopy(fragmentData, 0, byteArrayVideoPackage, 16, getPTVFragmentSize(sharedPreferences));
        InetAddress multicastIP = BroadcastingPreferences.getPTVMulticastAddress();
        DatagramPacket datagramPacket;
        datagramPacket = new DatagramPacket(byteArrayVideoPackage,
                                            byteArrayVideoPackage.length, multicastIP, getPTVPort(sharedPreferences));
        socket.send(datagramPacket);
    }

    public static Pair<Pair<Integer, Integer>, Pair<byte[], Long>> receiveVideoFragment(DatagramSocket socket,
                                                                                        DatagramPacket datagramPacket,
                                                                                        SharedPreferences sharedPreferences)
            throws IOException, NullPointerException {
        Integer videoFrameId = null, totalNumberOfFragments = null;
        Long crc32 = null;
        byte[] videoData = null;

        // Blocks until a datagram arrives, then reads the header fields at the offsets the sender
        // writes them. The packet's buffer must hold at least the package size, because the
        // payload copy always takes fragment-size bytes from offset 16, however many bytes were
        // received.
        socket.receive(datagramPacket);
        videoFrameId = ByteBuffer.allocate(4).put(Arrays.copyOfRange(datagramPacket.getData(), 0, 4)).getInt(0);
        totalNumberOfFragments = ByteBuffer.allocate(4).put(Arrays.copyOfRange(datagramPacket.getData(), 4, 8)).getInt(0);
        crc32 = ByteBuffer.allocate(8).put(Arrays.copyOfRange(datagramPacket.getData(), 8, 16)).getLong(0);
        videoData = new byte[getPTVFragmentSize(sharedPreferences)];
        System.arraycopy(datagramPacket.getData(), 16, videoData, 0, getPTVFragmentSize(sharedPreferences));
        // The result pairs (fragment id, total count) with (payload, crc32).
        return new Pair<Pair<Integer, Integer>, Pair<byte[], Long>>(
                new Pair<Integer, Integer>(videoFrameId, totalNumberOfFragments),
                new Pair<byte[], Long>(videoData, crc32));
    }

    public static int getPTTPort(SharedPreferences sharedPreferences) {
        return Integer.parseInt(sharedPreferences.getString("ptt_udp_port", ""));
    }

    public static int getPTVPort(SharedPreferences sharedPreferences) {
        return Integer.parseInt(sharedPreferences.getString("ptv_udp_port", ""));
    }

    public static int getPTVBitrate(SharedPreferences sharedPreferences) {
        return Integer.parseInt(sharedPreferences.getString("ptv_bitrate", ""));
    }

    public static int getPTVIFrameInterval(SharedPreferences sharedPreferences) {
        return Integer.parseInt(sharedPreferences.getString("ptv_iframe_interval", ""));
    }

    public static int getPTVFrameRate(SharedPreferences sharedPreferences) {
        return Integer.parseInt(sharedPreferences.getString("ptv_frame_rate", ""));
    }

    public static int getPTVReduplicationRate(SharedPreferences sharedPreferences) {
        return Integer.parseInt(sharedPreferences.getString("ptv_reduplication_rate", ""));
    }

    public static int getPTVReduplicationTimeout(SharedPreferences sharedPreferences) {
        return Integer.parseInt(sharedPreferences.getString("ptv_reduplication_timeout", ""));
    }

    /**
     * Calling every getter makes a missing or non-numeric setting fail here at once rather than
     * later. getMulticastPrefix cannot fail this way, because it returns its string without
     * parsing it.
     */
    public static void testPreferencesAccessibility(SharedPreferences sharedPreferences) {
        //test that all values in config file are present
        getMulticastPrefix(sharedPreferences);
        getPTTPort(sharedPreferences);
        getPTTFrameSizeBytes(sharedPreferences);
        getPTTFrameSize(sharedPreferences);
        getPTTEncryptedFrameSize(sharedPreferences);
        getPTTSampleRate(sharedPreferences);
        getPTTRecordBufferSize(sharedPreferences);
        getPTTTrackBufferSize(sharedPreferences);
        getPTVPort(sharedPreferences);
        getPTVAudioPort(sharedPreferences);
        getPTVFragmentSize(sharedPreferences);
        getPTVPackageSize(sharedPreferences);
        getPTVReduplicationRate(sharedPreferences);
        getPTVReduplicationTimeout(sharedPreferences);
        getPTVBitrate(sharedPreferences);
        getPTVIFrameInterval(sharedPreferences);
        getPTVFrameRate(sharedPreferences);
    }

    /**
     * Returns an empty string when the preference is absent, so callers must handle that case
     * themselves.
     */
    public static String getMulticastPrefix(SharedPreferences sharedPreferences) {
        return sharedPreferences.getString("multicast_prefix", "");
    }

    public static int getPTVAudioPort(SharedPreferences sharedPreferences) {
        return Integer.parseInt(sharedPreferences.getString("ptv_udp_audio_port", ""));
    }
}
