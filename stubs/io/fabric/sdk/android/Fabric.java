/*
 * Stand-in for Fabric's crash reporting start (io.fabric.sdk.android), which no registry serves:
 * it starts nothing and reports nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

    private Fabric() {
    }

    public static void with(Context context, Kit... kits) {
    }
}
