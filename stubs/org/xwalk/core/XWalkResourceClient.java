/*
 * Stand-in for Crosswalk's resource client (org.xwalk.core): the web view's page loading client.
 */
package org.xwalk.core;

import android.webkit.WebViewClient;

public class XWalkResourceClient extends WebViewClient {
    public XWalkResourceClient(XWalkView view) {
    }
}
