package com.calrevex.app;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * SystemClock.sleep as a device does it: the thread waits that long. Robolectric's own only moves
 * its clock on, which turns the app's polling loops into spins.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealSleepClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        boolean interrupted = false;
        long end = System.nanoTime() + millis * 1000000;
        for (long left = millis; left > 0; left = (end - System.nanoTime()) / 1000000) {
            try {
                Thread.sleep(left);
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        ShadowPausedSystemClock.sleep(millis);
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
