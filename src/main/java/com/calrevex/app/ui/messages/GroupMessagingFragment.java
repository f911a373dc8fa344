/*
 * A dialog that sends one typed message, or one attached file, photo, video or voice recording, to
 * the SIP addresses passed in the "uris" argument. Attaching binds to the SIP service and
 * detaching unbinds it, and the bound interface in service is shared by the text sender and every
 * UploadThread. onCreateDialog reads the recipients, inflates the layout and wires the buttons.
 * Photo, video and file buttons launch activities whose results come back through
 * onActivityResult, while the mic button records between press and release. A geo toggle, when on,
 * adds a latitude and longitude suffix to texts and to uploads.
 */
package com.calrevex.app.ui.messages;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.normetix.api.ISipService;
import com.normetix.api.SipProfile;
import com.calrevex.app.CalrevexApplication;
import com.calrevex.app.R;
import com.calrevex.app.runnables.UploadThread;
import com.calrevex.app.ui.CalrevexHome;
import com.calrevex.app.utils.LocationObtainer;
import com.calrevex.app.utils.Log;
import com.calrevex.app.utils.VoiceMailRecorder;
import com.calrevex.app.utils.file_system.ExternalStorageManager;
import com.calrevex.app.utils.icons.IconsManager;
import com.calrevex.app.utils.notifications.NotificationsManager;
import com.nbsp.materialfilepicker.ui.FilePickerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

public class GroupMessagingFragment extends DialogFragment {
	
	/**
	 * Set in onAttach and cleared in onDetach, so getInstance returns null whenever no dialog is
	 * attached, and only the most recently attached one is held.
	 */
	private static GroupMessagingFragment instance;
	
	public static GroupMessagingFragment getInstance() {
		return  instance;
	}

	/**
	 * Request codes that let onActivityResult tell the file picker, photo capture and video
	 * capture results apart.
	 */
	protected static final int CAMERA_PHOTO_REQUEST = 17;
	protected static final int CAMERA_VIDEO_REQUEST = 34;
	protected static final int FILE_REQUEST = 51; 
	/**
	 * Milliseconds send waits after each recipient.
	 */
	protected static final int MESSAGE_TIMEOUT = 200;
	private VoiceMailRecorder voiceMailRecorder;
	/**
	 * File the camera is told to write to; it is set before the capture activity starts and read
	 * back in onActivityResult, and it goes through the saved state so it survives the dialog
	 * being recreated.
	 */
	private Uri captureFileUri;

	/**
	 * Null until the binding connects and again after a disconnect; sends made in that time have
	 * no service to go through.
	 */
	protected ISipService service;
	
	private ImageButton messageSend;
	private ImageButton messageAttachFile;
	private ImageButton messageAttachPhoto;
	private ImageButton messageAttachVideo;
	private ImageButton messageAttachVoice;
	private ImageButton messageAttachGeo;
	private EditText messageText;
	
	/**
	 * Recipients read from the arguments; text sends walk this list in order, while uploads copy
	 * it into a HashSet, which drops duplicates.
	 */
	private ArrayList<String> uris;	
	
    protected ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder arg1) {
			service = ISipService.Stub.asInterface(arg1);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			service = null;
		}
	};
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Intent intent = new Intent("com.normetix.service.SipService");
		// Restricting the intent to this app's own package makes it resolve only to the service
		// inside this app.
		intent.setPackage(activity.getPackageName());
		activity.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		instance = this;
	}
	
	@Override
	public void onDetach() {
		instance = null;
		// instance is cleared before unbinding; unbindService throws if the connection was never
		// bound, so the failure is only logged and detach still completes.
		try {
			getActivity().unbindService(connection);
		} catch (Exception e) {
			Log.w(this.getClass().getName(), "Unable to unbind", e);
		}
		super.onDetach();
	}
	
	private TextWatcher messageTextWatcher  = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}		
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Enables send only for non-empty text: typing "a" turns the icon to the accent
			// colour, and deleting back to "" disables it again.
			if (s.length() > 0) {
				messageSend.setEnabled(true);
				messageSend.setImageDrawable(IconsManager.getMessageIcon(getContext(), 24, IconsManager.IconColor.ACCENT));
			} else {
				messageSend.setEnabled(false);
				messageSend.setImageDrawable(IconsManager.getMessageIcon(getContext(), 24, IconsManager.IconColor.SECONDARY));
			}
		}		
		
		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	/**
	 * Read at the moment a send or upload happens, so the coordinates are those current at sending
	 * time, not when the toggle was pressed.
	 */
	private boolean doAttachGeo = false;
	
	private View.OnClickListener attachGeoListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!doAttachGeo) {
				doAttachGeo = true;
				messageAttachGeo.setImageDrawable(IconsManager.getGeoIcon(getContext(), 24, IconsManager.IconColor.ACCENT));
			} else {
				doAttachGeo = false;
				messageAttachGeo.setImageDrawable(IconsManager.getGeoIcon(getContext(), 24, IconsManager.IconColor.SECONDARY));				
			}
		}		
	};
    
	private View.OnClickListener messageSendListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			send(messageText.getText().toString());
			// Clearing the field fires the text watcher, which disables the send button again.
			messageText.setText("");		
		}
	};
	
    private View.OnClickListener messageAttachFileListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The picker returns the chosen path under "result_file_path", handled in
			// onActivityResult for FILE_REQUEST.
			Intent intent = new Intent(CalrevexApplication.getAppContext(), FilePickerActivity.class);
	        startActivityForResult(intent, FILE_REQUEST);			
		}
	};
	
    private View.OnClickListener messageAttachPhotoListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File file = ExternalStorageManager.getOutputMediaFile(ExternalStorageManager.MEDIA_TYPE_IMAGE);
			// When no output file can be created the tap does nothing and no camera is launched.
			if (file == null) {
				return;
			}
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			// The same Uri given to the camera is kept, because the result handler uses it rather
			// than the returned data.
			captureFileUri = Uri.fromFile(file);
			startActivityForResult(intent, CAMERA_PHOTO_REQUEST);
		}
	};
    
    private View.OnClickListener messageAttachVideoListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
	        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
	        File file = ExternalStorageManager.getOutputMediaFile(ExternalStorageManager.MEDIA_TYPE_VIDEO);
	        if (file == null) {
	            return;
	        }
	        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
	        // In MediaStore a quality of 1 requests high quality, 0 low.
	        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
	        captureFileUri = Uri.fromFile(file);
	        startActivityForResult(intent, CAMERA_VIDEO_REQUEST);
		}
	};
	
	// todo: person may go out of dialog's bounds while holding down the mic button; handle cancel gracefully
    private View.OnTouchListener messageAttachVoiceListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Log.d(this.getClass().getName(), "voice mail touch event: " + event.toString());
	        // Returning true for ACTION_DOWN is what makes the view deliver the later ACTION_UP to
	        // this listener.
	        if (event.getAction() == MotionEvent.ACTION_DOWN) {
	        	voiceMailRecorder.startRecording();
				messageAttachVoice.setImageDrawable(IconsManager.getMicIcon(getContext(), 24, IconsManager.IconColor.ACCENT));
				NotificationsManager.displayVoiceRecordingNotification();
				return true;
	
	        } else if (event.getAction() == MotionEvent.ACTION_UP) {
	        	NotificationsManager.hideVoiceRecordingNotification();
				messageAttachVoice.setImageDrawable(IconsManager.getMicIcon(getContext(), 24, IconsManager.IconColor.SECONDARY));
	
	        	File voiceMailFile = voiceMailRecorder.stopRecording();
	        	// Uploads only when the recorder produced a file that exists on disk.
	        	if (voiceMailFile != null && voiceMailFile.exists()) {
	        		String locationMessage = null;
	        		if (doAttachGeo) {
	        			// With geo on this gives a suffix such as " | Lat: 52.1, Lon: 4.3"; with
	        			// geo off locationMessage stays null for UploadThread.
	        			locationMessage = " | Lat: " + String.valueOf(LocationObtainer.getLatitude()) + ", Lon: " + String.valueOf(LocationObtainer.getLongitude());
	        		}
					HashSet<String> recepients = new HashSet<>();
					recepients.addAll(uris);
					UploadThread thread = new UploadThread(CalrevexHome.getInstance(), service, voiceMailFile, recepients, locationMessage);
					thread.start();
	        	}
				return true;
	        }

	        return false;
		}
	};
	
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Requires arguments holding a "uris" string list; missing arguments make getArguments()
		// return null and this line fail.
		uris = getArguments().getStringArrayList("uris");
		if (savedInstanceState != null) {
			// Restores the capture path saved in onSaveInstanceState so a camera result arriving
			// after recreation still finds its file.
			captureFileUri = savedInstanceState.getParcelable("captureFileUri");
		}
		voiceMailRecorder = new VoiceMailRecorder(getActivity());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View customView = getActivity().getLayoutInflater().inflate(R.layout.group_messaging_fragment, null);
        
        messageAttachFile = (ImageButton) customView.findViewById(R.id.message_attach_file);
        messageAttachPhoto = (ImageButton) customView.findViewById(R.id.message_attach_photo);
        messageAttachVideo = (ImageButton) customView.findViewById(R.id.message_attach_video);
        messageAttachVoice = (ImageButton) customView.findViewById(R.id.message_attach_voice);
        messageAttachGeo = (ImageButton) customView.findViewById(R.id.message_attach_geo);
        messageSend = (ImageButton) customView.findViewById(R.id.message_send);
        messageText = (EditText) customView.findViewById(R.id.message_text);
        
        // Every icon starts in the secondary colour, matching an empty message and the geo toggle
        // being off.
        messageSend.setImageDrawable(IconsManager.getMessageIcon(getContext(), 24, IconsManager.IconColor.SECONDARY));
        messageAttachFile.setImageDrawable(IconsManager.getAttachIcon(getContext(), 24, IconsManager.IconColor.SECONDARY));
        messageAttachPhoto.setImageDrawable(IconsManager.getPhotoIcon(getContext(), 24, IconsManager.IconColor.SECONDARY));
        messageAttachVideo.setImageDrawable(IconsManager.getCamIcon(getContext(), 24, IconsManager.IconColor.SECONDARY));
        messageAttachVoice.setImageDrawable(IconsManager.getMicIcon(getContext(), 24, IconsManager.IconColor.SECONDARY));
        messageAttachGeo.setImageDrawable(IconsManager.getGeoIcon(getContext(), 24, IconsManager.IconColor.SECONDARY));

        messageSend.setOnClickListener(messageSendListener);
        messageAttachFile.setOnClickListener(messageAttachFileListener);
        messageAttachPhoto.setOnClickListener(messageAttachPhotoListener);
        messageAttachVideo.setOnClickListener(messageAttachVideoListener);
        messageAttachVoice.setOnTouchListener(messageAttachVoiceListener);
        messageAttachGeo.setOnClickListener(attachGeoListener);
        messageText.addTextChangedListener(messageTextWatcher);

        builder.setView(customView);
        return builder.create();        
	}
	
    /**
     * Keeps the camera's file for a result that comes to a recreated screen.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("captureFileUri", captureFileUri);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The three checks are independent; a cancelled result or another request code starts no
        // upload and only reaches super.
        if (requestCode == FILE_REQUEST && resultCode == Activity.RESULT_OK) {
            // File picker results carry their path in the returned intent, whereas the camera
            // branches below take it from captureFileUri.
            String filePath = data.getStringExtra("result_file_path");
            Log.d(this.getClass().getName(), "selected file " + filePath);
            File file = new File(filePath);
    		String locationMessage = null;
    		if (doAttachGeo) {
    			locationMessage = " | Lat: " + String.valueOf(LocationObtainer.getLatitude()) + ", Lon: " + String.valueOf(LocationObtainer.getLongitude());
    		}
			HashSet<String> recepients = new HashSet<>();
			recepients.addAll(uris);
			UploadThread thread = new UploadThread(CalrevexHome.getInstance(), service, file, recepients, locationMessage);
			thread.start();
        }
        // Depends on captureFileUri having been set by the photo listener or restored from saved
        // state.
        if (requestCode == CAMERA_PHOTO_REQUEST && resultCode == Activity.RESULT_OK) {
            Log.d(this.getClass().getName(), "selected file " + captureFileUri.getPath());
            File file = new File(captureFileUri.getPath());
    		String locationMessage = null;
    		if (doAttachGeo) {
    			locationMessage = " | Lat: " + String.valueOf(LocationObtainer.getLatitude()) + ", Lon: " + String.valueOf(LocationObtainer.getLongitude());
    		}
			HashSet<String> recepients = new HashSet<>();
			recepients.addAll(uris);
			UploadThread thread = new UploadThread(CalrevexHome.getInstance(), service, file, recepients, locationMessage);
			thread.start();
        }
        if (requestCode == CAMERA_VIDEO_REQUEST && resultCode == Activity.RESULT_OK) {
            Log.d(this.getClass().getName(), "selected file " + captureFileUri.getPath());
            File file = new File(captureFileUri.getPath());
    		String locationMessage = null;
    		if (doAttachGeo) {
    			locationMessage = " | Lat: " + String.valueOf(LocationObtainer.getLatitude()) + ", Lon: " + String.valueOf(LocationObtainer.getLongitude());
    		}
			HashSet<String> recepients = new HashSet<>();
			recepients.addAll(uris);
			UploadThread thread = new UploadThread(CalrevexHome.getInstance(), service, file, recepients, locationMessage);
			thread.start();
        }
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
	private void send(String s) {
		// The geo suffix is added before the emptiness check, so "hi" becomes "hi | Lat: 52.1,
		// Lon: 4.3", and with geo on even an empty field still sends the suffix alone.
		s = s + (doAttachGeo ? " | Lat: " + String.valueOf(LocationObtainer.getLatitude()) + ", Lon: " + String.valueOf(LocationObtainer.getLongitude()) : "");
		if (!TextUtils.isEmpty(s)) {
			final String text = s;
			// The sends pause between recipients, so they run off the UI thread
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Sends from the first profile returned; when there are none, get(0)
						// throws and the outer catch logs and sends nothing.
						SipProfile acc = SipProfile.getAllProfiles(CalrevexApplication.getAppContext(), false).get(0);
						for (String number : uris) {
							try {
								// A RemoteException affects only this recipient; it is logged and
								// the loop moves to the next number.
								service.sendMessage(text, number, (int) acc.id);
							} catch (RemoteException e) {
								Log.e(this.getClass().getName(), "Error sending message " + text + " to " + number, e);
							}
							// Pauses 200 ms after each recipient, so ten recipients take about two
							// seconds.
							SystemClock.sleep(MESSAGE_TIMEOUT);
						}
					} catch (Exception e) {
						// Catches failures outside the per-recipient catch, such as no profile or
						// a null service, which stop all remaining recipients at once.
						Log.e(this.getClass().getName(), "Not able to send message");
					}
				}
			}).start();
		}
	}

}
