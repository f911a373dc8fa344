/*
 * Coordinates push-to-talk and push-to-video sessions through one shared instance that holds one
 * PTT state object and one PTV state object. The public start, join and stop methods delegate to
 * the current state. The state obtains or generates keys and codec data, calls the NetworkManager,
 * and hands the results to the broadcasting or receiving activities. After a successful start, the
 * caller's group contacts are notified by SIP text message. The PTV state is swapped between idle
 * and active objects on success, while the PTT state keeps one object whose key and channel
 * persist between calls, so stop uses whatever the last start or join left there.
 */
package com.calrevex.app.broadcasting;

import android.content.Context;
import android.os.RemoteException;
import android.os.SystemClock;

import com.normetix.api.ISipService;
import com.normetix.api.SipProfile;
import com.calrevex.app.broadcasting.ptt.PTTActivity;
import com.calrevex.app.broadcasting.ptv.PTVBroadcastingActivity;
import com.calrevex.app.broadcasting.ptv.PTVReceivingActivity;
import com.calrevex.app.network.NetworkManager;
import com.calrevex.app.utils.Log;
import com.calrevex.app.utils.model_managers.GroupManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.NoSuchPaddingException;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class BroadcastingStateMachine {
    /**
     * Pause in milliseconds that SystemClock.sleep takes after each notification message, so
     * notifying 5 recipients blocks the caller for at least 1 second.
     */
    private static final long MESSAGE_TIMEOUT = 200;
    private PTTStateIdle pttState = new PTTStateIdle();
    private PTVState ptvState = new PTVStateIdle();

    private static BroadcastingStateMachine instance = null;

    /**
     * Creates the instance lazily on the first call and returns that same object afterwards, so
     * the PTT and PTV state survive between calls from different callers.
     */
    public static BroadcastingStateMachine getInstance() {
        if (instance != null) {
            return instance;
        } else {
            instance = new BroadcastingStateMachine();
            return instance;
        }
    }

    /**
     * Starts a PTT broadcast on the channel and, only if the network start succeeded, sends each
     * group contact a "PTT: broadcast at <channel>" SIP message. The return value is the network
     * result; notification failures are logged but never change it.
     */
    public boolean startPTT(int channel, ISipService service, Context context, NetworkManager networkManager) {
        Log.i(getClass().getName(), "start PTT queried");
        boolean ok;
        try {
            // A key generation failure ends the call with false before any network or message
            // work.
            ok = pttState.start(channel, networkManager);
        } catch (NoSuchAlgorithmException e) {
            Log.e(getClass().getName(), "start PTT failed due to: " + e.getLocalizedMessage());
            return false;
        }
        if (ok) {
            try {
                GroupManager groupManager = new GroupManager();
                // Recipients are the contacts of the channel's group, minus the local SIP user name,
                // addressed with the first profile's domain. Example: contact "u1" with domain "d"
                // becomes "sip:u1@d".
                ArrayList<String> userGroupCredentials = groupManager.getContactsListForGroupId(
                        channel);
                ArrayList<String> destPhoneNumbers = new ArrayList<String>();
                for (int i = 0; i < userGroupCredentials.size(); i++) {
                    if (!userGroupCredentials.get(i).equals(
                            SipProfile.getAllProfiles(context, false).get(0).getSipUserName())) {
                        destPhoneNumbers.add("sip:" + userGroupCredentials.get(i) + "@" + SipProfile.getAllProfiles(
                                context, false).get(0).getSipDomain());
                    }
                }
                // Each message is sent from the first SIP profile's account id; a RemoteException
                // for one recipient is logged and the loop moves on to the next.
                for (String recepient : destPhoneNumbers) {
                    try {
                        service.sendMessage("PTT: broadcast at " + String.valueOf(channel), recepient,
                                            (int) SipProfile.getAllProfiles(context, false).get(0).id);
                    } catch (RemoteException e) {
                        Log.e(getClass().getName(), "Error sending message  to " + recepient);
                    }
                    // The sleep also runs after a failed send, so consecutive messages stay evenly
                    // spaced.
                    SystemClock.sleep(MESSAGE_TIMEOUT);
                }
            } catch (Exception e) {
                // Any other failure, such as get(0) throwing when no SIP profile exists, abandons
                // the remaining notifications without turning ok to false.
                Log.e(getClass().getName(), e.getMessage(), e);
            }
        } else {
            Log.e(getClass().getName(), "start PTT initiation problem");
        }
        return ok;
    }

    /**
     * Joins an existing PTT channel; on success the state keeps the key received from the network
     * and the channel for a later stop.
     */
    public boolean joinPTT(int channel, NetworkManager networkManager) {
        Log.i(getClass().getName(), "join PTT queried");
        boolean ok = pttState.join(channel, networkManager);
        if (!ok) {
            Log.e(getClass().getName(), "join PTT initiation problem");
        }
        return ok;
    }

    /**
     * Stops only when the stored key exists and is not the ERROR marker, so calling this before
     * any start or join, or after a failed join, returns false without contacting the network.
     */
    @Deprecated
    public boolean stopPTT(NetworkManager networkManager) {
        Log.i(getClass().getName(), "stop PTT queried");
        boolean ok = pttState.stop(networkManager);
        if (!ok) {
            Log.e(getClass().getName(), "stop PTT initiation problem");
        }
        return ok;
    }

    /**
     * Follows the same flow as startPTT for video, plus a state swap. On a successful start, an
     * idle state is replaced by an active one carrying the channel, key and codec data, which is
     * what lets stopPTV reach the network later.
     */
    public boolean startPTV(int channel, ISipService service, Context context, NetworkManager networkManager) {
        Log.i(getClass().getName(), "start PTV queried");
        boolean ok;
        try {
            ok = ptvState.start(channel, networkManager);
        } catch (NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException |
                NoSuchPaddingException e) {
            Log.e(getClass().getName(), "start PTV failed due to: " + e.getLocalizedMessage());
            return false;
        }
        if (ok) {
            if (ptvState instanceof PTVStateIdle) {
                // The new active state copies the fields the idle state just filled in; an already
                // active state has updated its own fields in start.
                ptvState = new PTVStateActive(channel, ptvState.key, ptvState.csd0, ptvState.csd1);
            }
            try {
                GroupManager groupManager = new GroupManager();
                ArrayList<String> userGroupCredentials = groupManager.getContactsListForGroupId(
                        channel);
                ArrayList<String> destPhoneNumbers = new ArrayList<String>();
                for (int i = 0; i < userGroupCredentials.size(); i++) {
                    if (!userGroupCredentials.get(i).equals(
                            SipProfile.getAllProfiles(context, false).get(0).getSipUserName())) {
                        destPhoneNumbers.add("sip:" + userGroupCredentials.get(i) + "@" + SipProfile.getAllProfiles(
                                context, false).get(0).getSipDomain());
                    }
                }
                for (String recepient : destPhoneNumbers) {
                    try {
                        service.sendMessage("PTV: broadcast at " + String.valueOf(channel), recepient,
                                            (int) SipProfile.getAllProfiles(context, false).get(0).id);
                    } catch (RemoteException e) {
                        Log.e(getClass().getName(), "Error sending message  to " + recepient);
                    }
                    SystemClock.sleep(MESSAGE_TIMEOUT);
                }
            } catch (Exception e) {
                Log.e(getClass().getName(), e.getMessage(), e);
            }
        } else {
            Log.e(getClass().getName(), "start PTV initiation problem");
        }
        return ok;
    }

    /**
     * Any parsing, I/O or crypto exception from the state is logged and yields false. Success
     * moves an idle state to active as in startPTV, but no messages are sent.
     */
    public boolean joinPTV(int channel, NetworkManager networkManager) {
        boolean ok = false;
        Log.i(getClass().getName(), "join PTV queried");
        try {
            ok = ptvState.join(channel, networkManager);
        } catch (JSONException | IOException | NoSuchAlgorithmException | InvalidAlgorithmParameterException |
                NoSuchPaddingException | InvalidKeyException e) {
            Log.e(getClass().getName(), "join PTV failed due to: " + e.getLocalizedMessage());
            return ok;
        }
        if (ok) {
            if (ptvState instanceof PTVStateIdle) {
                ptvState = new PTVStateActive(channel, ptvState.key, ptvState.csd0, ptvState.csd1);
            }
        } else {
            Log.e(getClass().getName(), "join PTV initiation problem");
        }
        return ok;
    }

    /**
     * Only an active state reaches the network; the idle state's stop always returns false, so
     * stopping without a prior successful PTV start or join just logs a problem. A successful stop
     * replaces the state with a fresh idle one whose key and codec fields are empty.
     */
    public boolean stopPTV(NetworkManager networkManager) {
        Log.i(getClass().getName(), "stop PTV queried");
        boolean ok = ptvState.stop(networkManager);
        if (ok) {
            if (ptvState instanceof PTVStateActive) {
                ptvState = new PTVStateIdle();
            }
        } else {
            Log.e(getClass().getName(), "stop PTV initiation problem");
        }
        return ok;
    }

    public int getPTTChannel() {
        // This is the channel of the last successful start or join, and 0 before either.
        return pttState.pttChannel;
    }

    /**
     * Common contract of the PTT and PTV states: start and join record the values that stop later
     * needs.
     */
    private abstract class State {
        //each action returns true when it succeeded

        public abstract boolean start(int channel, NetworkManager networkManager) throws NoSuchAlgorithmException,
                NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException;

        public abstract boolean join(int channel, NetworkManager networkManager) throws JSONException, IOException,
                InvalidAlgorithmParameterException, NoSuchAlgorithmException, InvalidKeyException,
                NoSuchPaddingException;

        public abstract boolean stop(NetworkManager networkManager);
    }

    private abstract class PTTState extends State {
        //extra fields for pttState machine

        protected String key;
        protected int pttChannel;
    }

    /**
     * The key, csd0 and csd1 filled in here by an idle state are what PTVStateActive receives when
     * the machine leaves idle.
     */
    private abstract class PTVState extends State {
        //extra fields for ptvState machine
        protected String key;
        protected String csd0;
        protected String csd1;
    }

    private class PTTStateIdle extends PTTState {
        public PTTStateIdle() {
        }

        @Override
        public boolean start(int channel, NetworkManager networkManager) throws NoSuchAlgorithmException {
            // The new key is stored before the network call, so it replaces the previous key even
            // when the start fails.
            key = PTTActivity.generateNewKey();
            if (networkManager.startPTT(channel, key)) {
                pttChannel = channel;
                return true;
            }
            return false;
        }

        @Override
        public boolean join(int channel, NetworkManager networkManager) {
            // The network reply is cleaned of line breaks first. The literal string ERROR is
            // treated as a failed join; otherwise the key is handed to PTTActivity and the channel
            // is recorded.
            key = sanitizeField(networkManager.joinPTT(channel));

            if (!key.equals("ERROR")) {
                PTTActivity.setNewKey(key);
                pttChannel = channel;
            } else {
                return false;
            }
            return true;
        }

        @Override
        public boolean stop(NetworkManager networkManager) {
            return key != null && !key.equals("ERROR") && networkManager.stopPTT(pttChannel, key);
        }
    }

    private class PTVStateIdle extends PTVState {
        public PTVStateIdle() {
        }

        @Override
        public boolean start(int channel, NetworkManager networkManager) throws NoSuchAlgorithmException,
                NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException {
            // Key and codec data come from PTVBroadcastingActivity; if any of the three is null,
            // the start fails before the network is contacted.
            key = PTVBroadcastingActivity.getKey();
            csd0 = PTVBroadcastingActivity.getCSD0();
            csd1 = PTVBroadcastingActivity.getCSD1();

            if (key == null || csd0 == null || csd1 == null) {
                return false;
            }
            return networkManager.startPTV(channel, key, csd0, csd1);
        }

        @Override
        public boolean join(int channel, NetworkManager networkManager) throws JSONException, IOException,
                InvalidAlgorithmParameterException, NoSuchAlgorithmException, InvalidKeyException,
                NoSuchPaddingException {
            // The whole join reply is read and parsed as UTF-8 JSON; its aes, csd0 and csd1 fields
            // become the key and codec values after line-break removal.
            ByteArrayInputStream joinDataTmp = networkManager.joinPTV(channel);
            JSONObject joinData = new JSONObject(new String(IOUtils.toByteArray(
                    joinDataTmp), "UTF-8"));
            key = sanitizeField(joinData.getString("aes"));
            csd0 = sanitizeField(joinData.getString("csd0"));
            csd1 = sanitizeField(joinData.getString("csd1"));

            // The values are published to PTVReceivingActivity before the null check decides the
            // result.
            PTVReceivingActivity.setNewKey(key);
            PTVReceivingActivity.setCSD0(csd0);
            PTVReceivingActivity.setCSD1(csd1);
            return key != null && csd0 != null && csd1 != null;
        }

        @Override
        public boolean stop(NetworkManager networkManager) {
            return false;
        }
    }

    /**
     * Active PTV session state: start and join overwrite its channel, key and codec data in place,
     * and stop ends the session on the stored channel with the stored key.
     */
    private class PTVStateActive extends PTVState {
        private int ptvChannel;

        public PTVStateActive(int channel, String key, String csd0, String csd1) {
            ptvChannel = channel;
            this.key = key;
            this.csd0 = csd0;
            this.csd1 = csd1;
        }

        @Override
        public boolean start(int channel, NetworkManager networkManager) throws NoSuchAlgorithmException,
                NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException {
            // The channel is updated before the null check, so a failed restart still leaves stop
            // aimed at the new channel.
            ptvChannel = channel;
            key = PTVBroadcastingActivity.getKey();
            csd0 = PTVBroadcastingActivity.getCSD0();
            csd1 = PTVBroadcastingActivity.getCSD1();
            if (key == null || csd0 == null || csd1 == null) {
                return false;
            }
            return networkManager.startPTV(channel, key, csd0, csd1);
        }

        @Override
        public boolean join(int channel, NetworkManager networkManager) throws JSONException, IOException,
                InvalidAlgorithmParameterException, NoSuchAlgorithmException, InvalidKeyException,
                NoSuchPaddingException {
            ptvChannel = channel;
            ByteArrayInputStream joinDataTmp = networkManager.joinPTV(channel);
            JSONObject joinData = new JSONObject(new String(IOUtils.toByteArray(
                    joinDataTmp), "UTF-8"));

            key = sanitizeField(joinData.getString("aes"));
            csd0 = sanitizeField(joinData.getString("csd0"));
            csd1 = sanitizeField(joinData.getString("csd1"));

            PTVReceivingActivity.setNewKey(key);
            PTVReceivingActivity.setCSD0(csd0);
            PTVReceivingActivity.setCSD1(csd1);
            return key != null && csd0 != null && csd1 != null;
        }

        @Override
        public boolean stop(NetworkManager networkManager) {
            return networkManager.stopPTV(ptvChannel, key);
        }
    }

    /**
     * Removes real newline characters and every two-character sequence of a backslash followed by
     * n, so a value received as abc\n with a literal backslash becomes abc.
     */
    private String sanitizeField(String data) {
        return data.replace("\n", "").replace("\\n", "");
    }
}
