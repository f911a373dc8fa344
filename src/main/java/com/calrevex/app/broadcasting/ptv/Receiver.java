/*
 * Listens on a multicast group on a background thread, rebuilds each larger packet from numbered
 * UDP fragments, checks its CRC32 and hands it to ReceiverCallback.onPacketReassembled. Each
 * fragment read through BroadcastingUtilities.receiveVideoFragment carries its own index, the
 * total packet size, its payload and the expected checksum of the whole packet. startReceiving
 * runs the worker once, stopReceiving interrupts it, and getWorkerThread replaces a finished
 * thread so that pair can be called again. A fault while rebuilding a packet is logged, and the
 * worker then waits again for a fragment with index 0.
 */
package com.calrevex.app.broadcasting.ptv;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import com.calrevex.app.R;
import com.calrevex.app.broadcasting.BroadcastingPreferences;
import com.calrevex.app.broadcasting.BroadcastingUtilities;
import com.calrevex.app.utils.Log;

import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.zip.CRC32;

@TargetApi(19)
public class Receiver {

    /**
     * Supplies the Context used for preferences and receives each packet whose checksum matched;
     * onPacketReassembled runs on the worker thread.
     */
    public static interface ReceiverCallback {

        void onPacketReassembled(byte[] packet);

        Context getContext();

    }

    private Thread workerThread;
    private final ReceiverCallback mReceiverCallback;
    private final Context context;

    public Receiver(ReceiverCallback receiverCallback) {
        mReceiverCallback = receiverCallback;
        context = mReceiverCallback.getContext();
    }

    private Thread getWorkerThread() {
        // A new worker is made only when none exists or the last one has ended; a live or
        // not-yet-started thread is returned as it is.
        if (workerThread == null || !workerThread.isAlive()) {
            workerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Raises the OS scheduling priority of this thread, on top of the Java
                    // priority set below.
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);

                    SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.broadcasting_preferences_name), Context.MODE_PRIVATE);

                    try {
                        // Binds to the configured multicast address and port, then joins the
                        // group; if either fails, the outer catch logs it and the thread ends
                        // without receiving.
                        MulticastSocket socket = new MulticastSocket(new InetSocketAddress(BroadcastingPreferences.getPTVMulticastAddress(), BroadcastingUtilities.getPTVPort(prefs)));
                        socket.joinGroup(BroadcastingPreferences.getPTVMulticastAddress());
                        // Asks for the largest socket buffer the system will grant, so fragments
                        // can queue while a packet is being checked.
                        socket.setReceiveBufferSize(Integer.MAX_VALUE);

                        // One packet object, with a buffer of the configured size, is reused for
                        // every receive.
                        DatagramPacket packet = new DatagramPacket(new byte[BroadcastingUtilities.getPTVPackageSize(prefs)], BroadcastingUtilities.getPTVPackageSize(prefs));

                        // The interrupt flag is checked only here, between whole packets, so
                        // stopReceiving takes effect once the current packet finishes or fails.
                        while (!Thread.interrupted()) {
                            try {
                                Pair<Pair<Integer, Integer>, Pair<byte[], Long>> videoFragment = BroadcastingUtilities.receiveVideoFragment(socket, packet, prefs);

                                Integer fragmentIndex, packetSize;
                                final Integer fragmentCount;
                                Long crc32ExpectedLong;

                                Integer currentIndex;
                                byte[] packetContents;
                                Integer currentSize;


                                fragmentIndex = videoFragment.first.first;
                                packetSize = videoFragment.first.second;
                                // Integer division plus one: for a 2500-byte packet and 1000-byte
                                // fragments, (2500 - 500) / 1000 + 1 gives 3 fragments.
                                fragmentCount = ((packetSize - (packetSize % BroadcastingUtilities.getPTVFragmentSize(prefs))) / BroadcastingUtilities.getPTVFragmentSize(prefs)) + 1; // Dropping fractional part
                                crc32ExpectedLong = videoFragment.second.second;


                                // A packet must start with fragment 0; any other fragment is
                                // rejected here, so fragments arriving mid-packet are dropped one
                                // at a time until a new start is seen.
                                if (fragmentIndex != 0) {
                                    throw new RuntimeException("Not a first package, index is " + fragmentIndex);
                                }

                                currentIndex = fragmentIndex;

                                // Building fragment
                                Log.d(getClass().getName(), "Receiving " + packetSize + " bytes in " + fragmentCount + " fragments");
                                packetContents = new byte[packetSize];
                                // Fragment 0 fills a whole fragment slot unless it is also the
                                // last, as with a 500-byte packet and 1000-byte fragments, where
                                // only 500 bytes are copied.
                                System.arraycopy(videoFragment.second.first, 0, packetContents, 0, fragmentIndex != (fragmentCount - 1) ? BroadcastingUtilities.getPTVFragmentSize(prefs) : packetSize);

                                // Receiving rest fragments until the last one arrives
                                for (int i = fragmentIndex; i < fragmentCount - 1; i = currentIndex) {
                                    videoFragment = BroadcastingUtilities.receiveVideoFragment(socket, packet, prefs);
                                    currentIndex = videoFragment.first.first;
                                    currentSize = videoFragment.first.second;

                                    Log.d(getClass().getName(), "Received fragment #" + currentIndex);

                                    // A different total size means the fragment belongs to another
                                    // packet, so this partial packet is discarded.
                                    if (!currentSize.equals(packetSize)) {
                                        throw new RuntimeException("Package order failed, size is " + currentSize + ", should be " + packetSize);
                                    }

                                    // Each fragment lands at its index times the fragment size;
                                    // the last takes the remainder, e.g. 2500 - 1000 * 2 = 500
                                    // bytes at offset 2000.
                                    System.arraycopy(videoFragment.second.first, 0, packetContents, currentIndex * BroadcastingUtilities.getPTVFragmentSize(prefs), currentIndex != (fragmentCount - 1) ? BroadcastingUtilities.getPTVFragmentSize(prefs) : packetSize - (BroadcastingUtilities.getPTVFragmentSize(prefs) * (fragmentCount - 1)));
                                }


                                // The checksum covers the whole rebuilt packet, and only a match
                                // lets it reach the callback.
                                CRC32 crc32 = new CRC32();
                                crc32.update(packetContents);
                                Long crc32Long = crc32.getValue();

                                if ((packetContents.length == packetSize) && crc32ExpectedLong.equals(crc32Long)) {
                                    mReceiverCallback.onPacketReassembled(packetContents);
                                } else {
                                    if (packetContents.length != packetSize) {
                                        throw new RuntimeException("Sizes are not equal, received " + packetContents.length + ", expected " + packetSize);
                                    }
                                    throw new RuntimeException("Checksums do not match, received " + crc32Long + ", expected " + crc32ExpectedLong);
                                }


                            } catch (Exception e) {
                                // Catching here keeps the worker alive: one bad packet is logged
                                // and reception resumes with the next datagram.
                                Log.e(Receiver.class.getName(), "Exception caught in receiver worker thread: " + e.getLocalizedMessage(), e);
                            }


                        }

                        socket.close();
                    } catch (Exception e) {
                        Log.e(getClass().getName(), e.getLocalizedMessage(), e);
                    }

                }
            });

            workerThread.setPriority(Thread.MAX_PRIORITY);
        }
        return workerThread;
    }

    public void stopReceiving() {
        // If the old thread has ended, getWorkerThread hands back a fresh unstarted thread, and
        // nothing is interrupted.
        if (getWorkerThread().isAlive()) {
            getWorkerThread().interrupt();
        }
    }

    public void startReceiving() {
        // Only a never-started thread is started, so calling this while already receiving does
        // nothing.
        if (getWorkerThread().getState() == Thread.State.NEW) {
            getWorkerThread().start();
        }
    }

}
