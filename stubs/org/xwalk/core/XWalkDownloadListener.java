/*
 * Stand-in for Crosswalk's download listener (org.xwalk.core): the web view calls it for each
 * download that a page starts.
 */
package org.xwalk.core;

import android.content.Context;
import android.webkit.DownloadListener;

public abstract class XWalkDownloadListener implements DownloadListener {
    public XWalkDownloadListener(Context context) {
    }

    @Override
    public abstract void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                         long contentLength);
}
