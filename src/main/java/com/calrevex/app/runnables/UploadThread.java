/*
 * Uploads one file for a set of recipients, then messages each recipient the returned link with
 * the geotag appended. run() picks the parallel or the successive path from the method field and
 * records the outcome in a state field. The state is BROKEN when the constructor found no profile
 * or no service, or when a null pointer or remote exception ends the upload, and READY otherwise.
 * Until run() finishes, isBroken() and isReady() both return false unless the constructor already
 * marked the thread broken.
 */
package com.calrevex.app.runnables;

import android.app.Activity;
import android.os.RemoteException;
import android.os.SystemClock;

import com.normetix.api.ISipService;
import com.normetix.api.SipProfile;
import com.calrevex.app.CalrevexApplication;
import com.calrevex.app.network.NetworkManager;
import com.calrevex.app.utils.Log;

import java.io.File;
import java.util.Collection;

import javax.annotation.Nullable;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;

public class UploadThread extends CalrevexServiceThread {
    /**
     * The method and state are only compared for equality, and their bit patterns are not used as
     * flags. The method is never changed from METHOD_PARALLEL, so run() always takes the parallel
     * path.
     */
    private static final int UPLOAD_MESSAGE_TIMEOUT = 200,
            METHOD_SUCCESSIVE = 0b100000001,
            METHOD_PARALLEL = 0b100000000,
            STATE_NOT_INIT = 0b0,
            STATE_READY = 0b1,
            STATE_BROKEN = 0b10001;
    private int state = STATE_NOT_INIT;
    private int method = METHOD_PARALLEL;
    private File file;
    private Collection<String> recepients;
    private String geoTag;
    private SipProfile mSipProfile;

    public UploadThread(Activity activity, ISipService service, File file, Collection<String> recepients, @Nullable String geoTag) {
        super(service);
        this.file = file;
        this.recepients = recepients;
        // A null geotag becomes an empty string, so appending it to the link adds nothing.
        this.geoTag = geoTag == null ? "" : geoTag;
        if (SipProfile.getAllProfiles(activity.getApplicationContext(), false).isEmpty() || service == null) {
            this.state = STATE_BROKEN;
        } else {
            this.mSipProfile = SipProfile.getAllProfiles(activity, false).get(0);
        }
    }

    public void run() {

        // A thread marked broken at construction skips the upload entirely and stays BROKEN.
        if (!isBroken()) {
            try {
                switch (method) {
                    case METHOD_PARALLEL:
                        uploadParallel();
                        break;
                    case METHOD_SUCCESSIVE:
                        uploadSuccessive();
                        break;
                    default:
                }
            } catch (NullPointerException ex) {
                Log.e(getClass().getName(), "Null pointer exception while uploading", ex);
                state = STATE_BROKEN;
            } catch (RemoteException ex) {
                Log.e(getClass().getName(), "Remote exception while uploading", ex);
                state = STATE_BROKEN;
            } finally {
                // READY is set only when no catch marked the thread broken. An exception of any
                // other type also passes through here, so READY is set before that exception
                // propagates.
                if (!isBroken()) {
                    state = STATE_READY;
                }
            }
        }
    }

    private void uploadSuccessive() throws NullPointerException, RemoteException {
        NetworkManager networkManager;
        // Each recipient gets its own upload and its own link, so the file is sent once per
        // recipient.
        for (String recepient : recepients) {
            networkManager = CalrevexApplication.getNetworkManager();
            MultipartEntity mpEntity = new MultipartEntity();
            ContentBody cbFile = new FileBody(file);
            mpEntity.addPart("file_to_upload", cbFile);
            String linkString = networkManager.uploadUserFile(mpEntity, recepient);
            linkString += this.geoTag;
            service.sendMessage(linkString, recepient, (int) mSipProfile.id);
            SystemClock.sleep(UPLOAD_MESSAGE_TIMEOUT);
        }
    }

    private void uploadParallel() throws NullPointerException, RemoteException {
        NetworkManager networkManager;
        networkManager = CalrevexApplication.getNetworkManager();
        MultipartEntity mpEntity = new MultipartEntity();
        ContentBody cbFile = new FileBody(file);
        mpEntity.addPart("file_to_upload", cbFile);
        // One upload covers all recipients, and each of them then receives the same link. For
        // example, two recipients cost one upload and two messages sent UPLOAD_MESSAGE_TIMEOUT ms
        // apart.
        String linkString = networkManager.uploadUserFileMultiple(mpEntity, this.recepients);
        linkString += this.geoTag;
        for (String recepient : this.recepients) {
            // A failed send ends the loop, so later recipients get nothing and the thread ends
            // BROKEN.
            service.sendMessage(linkString, recepient, (int) mSipProfile.id);
            SystemClock.sleep(UPLOAD_MESSAGE_TIMEOUT);
        }
    }

    public boolean isBroken() {
        return state == STATE_BROKEN;
    }

    public boolean isReady() {
        return state == STATE_READY;
    }
}
