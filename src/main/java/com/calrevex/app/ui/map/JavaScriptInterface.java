/*
 * Exposes methods that JavaScript in the Crosswalk map page can call, each marked with
 * @JavascriptInterface. Each call, message and push-to-talk method builds one runnable thread from
 * the shared ISipService and the page's arguments, then starts it, so the page call returns
 * without waiting for the SIP work. pickImage opens a file dialog. When a file is chosen, it is
 * wrapped in a multipart body and passed to the network manager for upload. A JavaScript function
 * named by the page is then invoked on the home activity's UI thread.
 */
package com.calrevex.app.ui.map;

import android.widget.Toast;

import com.normetix.api.ISipService;
import com.calrevex.app.CalrevexApplication;
import com.calrevex.app.runnables.CallGroupThread;
import com.calrevex.app.runnables.CallOneThread;
import com.calrevex.app.runnables.GeoMessageThread;
import com.calrevex.app.runnables.InstantMessageMultipleThread;
import com.calrevex.app.runnables.MessageOneThread;
import com.calrevex.app.runnables.StartPTTOnGroupChannelThread;
import com.calrevex.app.runnables.StartPTTOnUserListThread;
import com.calrevex.app.ui.CalrevexHome;
import com.calrevex.app.utils.Log;
import com.calrevex.app.utils.SimpleFileDialog;

import java.io.File;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkView;

public class JavaScriptInterface
{
    /**
     * The one service handle given to every thread these bridge methods start; it is set once in
     * the constructor.
     */
    private final ISipService service;

    public JavaScriptInterface(ISipService service)
    {
        this.service = service;
    }

    @JavascriptInterface
    public void showToast(String toast)
    {
        // Uses the application context, so a toast can be shown without a reference to any
        // activity.
        Toast.makeText(CalrevexApplication.getAppContext(), toast, Toast.LENGTH_SHORT).show();
    }

    /**
     * Also exposed to the page; returns the fully qualified class name rather than the default
     * name-plus-hash form.
     */
    @Override
    @JavascriptInterface
    public String toString()
    {
        return this.getClass().getName();
    }

    @JavascriptInterface
    public void callOne(String contact)
    {
        final CallOneThread callOneThread = new CallOneThread(CalrevexApplication.getAppContext(), service, contact);
        // start() runs the work on a new thread, so the JavaScript caller is not blocked while the
        // SIP call is placed.
        callOneThread.start();
    }

    @JavascriptInterface
    public void callGroup(int groupId)
    {
        final CallGroupThread callGroupThread = new CallGroupThread(service, groupId);
        callGroupThread.start();
    }

    @JavascriptInterface
    public void messageOne(String contact)
    {
        final MessageOneThread messageOneThread = new MessageOneThread(service, contact);
        messageOneThread.start();
    }

    @JavascriptInterface
    public void geoMessage(String geoLoc)
    {
        final GeoMessageThread geoMessageThread = new GeoMessageThread(service, geoLoc);
        geoMessageThread.start();
    }

    @JavascriptInterface
    public void instantMessageMultiple(String contacts, String message)
    {
        final InstantMessageMultipleThread instantMessageMultipleThread = new InstantMessageMultipleThread(service, contacts, message);
        instantMessageMultipleThread.start();
    }

    @JavascriptInterface
    public void startPTTOnGroupChannel(int groupId)
    {
        final StartPTTOnGroupChannelThread startPTTOnGroupChannelThread =
                new StartPTTOnGroupChannelThread(CalrevexApplication.getAppContext(), service, groupId);
        startPTTOnGroupChannelThread.start();
    }

    @JavascriptInterface
    public void startPTTOnUserList(String contacts)
    {
        final StartPTTOnUserListThread startPTTOnUserListThread =
                new StartPTTOnUserListThread(CalrevexApplication.getAppContext(), service, contacts);
        startPTTOnUserListThread.start();
    }

    /**
     * Returns true even when opening the dialog throws, because the exception is only logged; the
     * upload and callback happen later, from the dialog listener.
     */
    @JavascriptInterface
    public boolean pickImage(final String addressLeftovers, final String callback)
    {
        SimpleFileDialog simpleFileDialog = new SimpleFileDialog(CalrevexApplication.getAppContext(), "FileOpen",
                new SimpleFileDialog.SimpleFileDialogListener()
                {
                    @Override
                    public void onChosenDir(String chosenDir)
                    {
                        MultipartEntity mpEntity = new MultipartEntity();
                        ContentBody cbFile = new FileBody(new File(chosenDir));
                        // The chosen file is sent under the multipart field name file_to_upload.
                        mpEntity.addPart("file_to_upload", cbFile);

                        // addressLeftovers is passed through unchanged; the network manager
                        // decides how it is used in the upload.
                        CalrevexApplication.getNetworkManager().pickedImageUpload(addressLeftovers, mpEntity);

                        // The view is reached through the home activity and loaded on its UI
                        // thread. Loading a javascript: URL calls the named global function in the
                        // page, so a callback of "refresh" becomes javascript:refresh().
                        CalrevexHome.getInstance().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                XWalkView mapView = CalrevexHome.getInstance().getXWalk();
                                mapView.load("javascript:" + callback + "()", null);
                            }
                        });
                    }
                });

        try
        {
            simpleFileDialog.default_file_name = "";
            simpleFileDialog.chooseFile_or_Dir();
        }
        catch(Exception e)
        {
            // A failure to open the dialog leaves the page without a callback call, and pickImage
            // still reports true.
            Log.e(this.getClass().getName(), e.getLocalizedMessage());
        }

        return true;
    }
}
