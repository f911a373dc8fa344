/*
 * Stand-in for Crosswalk's UI client (org.xwalk.core): the web view's chrome client.
 */
package org.xwalk.core;

import android.webkit.WebChromeClient;

public class XWalkUIClient extends WebChromeClient {
    public XWalkUIClient(XWalkView view) {
    }
}
