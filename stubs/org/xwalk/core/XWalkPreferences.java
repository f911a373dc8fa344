/*
 * Stand-in for Crosswalk's preferences (org.xwalk.core): remote debugging of web views.
 */
package org.xwalk.core;

import android.webkit.WebView;

public final class XWalkPreferences {
    public static final String REMOTE_DEBUGGING = "remote-debugging";

    private XWalkPreferences() {
    }

    public static void setValue(String key, boolean enabled) {
        if (REMOTE_DEBUGGING.equals(key)) {
            WebView.setWebContentsDebuggingEnabled(enabled);
        }
    }
}
