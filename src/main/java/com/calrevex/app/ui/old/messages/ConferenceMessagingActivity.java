/*
 * Sends text, files, photos, videos and voice recordings to a list of recipients through a bound
 * SIP service. Recipients come from the launching intent's extras. Binding finishes
 * asynchronously, so the background threads that send at startup poll until the service field is
 * set. Camera captures write to a timestamped file, and onActivityResult passes that file to an
 * UploadThread; the in-app file picker and the press-and-hold voice recorder start uploads the
 * same way, with coordinates added when the GEO toggle is checked. The inner FileDialog and
 * ListenerList types form a small file chooser that notifies FileSelectedListener callbacks.
 */
package com.calrevex.app.ui.old.messages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.normetix.api.ISipService;
import com.normetix.api.SipProfile;
import com.calrevex.app.R;
import com.calrevex.app.runnables.InstantMessageMultipleThread;
import com.calrevex.app.runnables.UploadThread;
import com.calrevex.app.utils.LocationObtainer;
import com.calrevex.app.utils.Log;
import com.calrevex.app.utils.VoiceMailRecorder;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ConferenceMessagingActivity extends Activity
{
	/**
	 * Pause in milliseconds after each recipient's message before the next one is sent.
	 */
	protected static final int MESSAGE_TIMEOUT = 200;
	
	private EditText messageEdit;
	private Button sendButton;
	private ToggleButton locationCheckBox;
	private View uploadingProgress;
	private ArrayList<String> recepients;
	
	/**
	 * Set by the connection callbacks: null until binding completes and again after a disconnect.
	 * Background senders poll this field.
	 */
	private ISipService service;
	private ImageButton captureVoiceButton;
	/**
	 * Holds only the most recently started upload thread; each new upload replaces the reference.
	 */
	private Thread uploadThread;
	
	private LocationObtainer locationObtainer;
	/**
	 * Kept between startActivityForResult and onActivityResult, because the captured file's path
	 * is read from here and not from the returned intent.
	 */
	private Uri captureFileUri;
	private ServiceConnection connection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder arg1)
		{
			service = ISipService.Stub.asInterface (arg1);
		}
		
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			service = null;
		}
	};
	
	private final VoiceMailRecorder voiceMailRecorder = new VoiceMailRecorder(this);
	
	/** Create a file Uri for saving an image or video; null when the folder can't be made */
	private static Uri getOutputMediaFileUri(int type)
	{
	    File file = getOutputMediaFile(type);
	    // Also null when the type is neither image nor video, since getOutputMediaFile then
	    // returns null.
	    return file == null ? null : Uri.fromFile(file);
	}
	
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;
	
	/** Create a File for saving an image or video */
	private static File getOutputMediaFile(int type)
	{
	    // A subfolder of the public Pictures directory on external storage.
	    File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
	    		Environment.DIRECTORY_PICTURES), "Calrevex");
	    
	    // Create the storage directory if it does not exist
	    if (!mediaStorageDir.exists())
	    {
	        if (!mediaStorageDir.mkdirs())
	        {
	        	Log.d(ConferenceMessagingActivity.class.getName(), "failed to create directory");
	            return null;
	        }
	    }
	    // Create a media file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    File mediaFile = null;
	    
	    // Any type other than the two constants leaves mediaFile null.
	    if (type == MEDIA_TYPE_IMAGE)
	    {
	    	mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
	    }
	    else if(type == MEDIA_TYPE_VIDEO)
	    {
	        mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
	    } 
	    return mediaFile;
	}
	
	/**
	 * Request codes that tell photo and video results apart in onActivityResult.
	 */
	protected final static int CAMERA_PHOTO_REQUEST = 17;
	protected final static int CAMERA_VIDEO_REQUEST = 34;
	
	@Override
	public void onCreate (Bundle savedInstanceState)
	{ 
	    super.onCreate(savedInstanceState);
	    
	    setContentView (R.layout.conference_messaging_fragment);
	    
	    // Setting the package restricts the intent to this app; BIND_AUTO_CREATE starts the
	    // service if it is not running.
	    Intent serviceIntent = new Intent("com.normetix.service.SipService");
		serviceIntent.setPackage(getPackageName());
		
	    bindService (serviceIntent, connection, Context.BIND_AUTO_CREATE);

		messageEdit = (EditText) findViewById (R.id.messageEdit);
		sendButton = (Button) findViewById (R.id.sendButton);
		locationCheckBox = (ToggleButton) findViewById(R.id.location_check);
		// The same text for both states keeps the label fixed; only the checked state changes.
		locationCheckBox.setTextOn("GEO");
		locationCheckBox.setTextOff("GEO");
		ImageButton capturePhotoButton = (ImageButton) findViewById(R.id.capture_photo_button);
		ImageButton captureVideoButton = (ImageButton) findViewById(R.id.capture_video_button);
		captureVoiceButton = (ImageButton) findViewById (R.id.capture_voice_button);
		uploadingProgress = findViewById(R.id.uploading_progress);
		
		// An intent without extras, such as the recording notification's, brings no recipients
		recepients = getIntent().hasExtra("recepients") ? getIntent().getStringArrayListExtra("recepients") : new ArrayList<String>();

		// Runs after recipients is set.
		handleIntent(getIntent());
		
		locationObtainer = LocationObtainer.getInstance();
        
		View.OnClickListener onClickListener = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				sendMessage();
			}
		};
		
		// Send is enabled only while the text is non-empty.
		messageEdit.addTextChangedListener(new TextWatcher() {
	        @Override
	        public void afterTextChanged(Editable s) {
	            if(sendButton != null && s.length() > 0)
	            	sendButton.setEnabled(true);
	            else if(sendButton != null)
	            	sendButton.setEnabled(false);
	        }

	        @Override
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	        }

	        @Override
	        public void onTextChanged(CharSequence s, int start, int before, int count) {
	        }
	    });
		
		sendButton.setOnClickListener(onClickListener);
		
		// Disabled at first because the watcher fires only when the text changes.
		sendButton.setEnabled(false);
		
		ImageButton uploadFileButton = (ImageButton)findViewById(R.id.upload_file_button);
		uploadingProgress = findViewById(R.id.uploading_progress);
		
		View.OnClickListener onUploadListener = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// FileDialog falls back to the app files directory if this path does not exist.
				File mPath = new File(getFilesDir() + "//DIR//");
				
				FileDialog mFileDialog = new FileDialog(mPath);
				
				mFileDialog.addFileListener(new FileSelectedListener()
				{
					public void fileSelected(File file)
					{
						Log.e("FILETRANS", "selected file " + file.toString());
						uploadingProgress.setVisibility(View.VISIBLE);
						String locationText = null;
						if (locationCheckBox.isChecked())
						{
							// With latitude 1.5 and longitude 2.5 this gives " | Lat: 1.5, Lon:
							// 2.5", which the upload thread receives.
							locationText = " | Lat: " + locationObtainer.getLatitude() 
										 + ", Lon: " + locationObtainer.getLongitude();
						}
						uploadThread = new UploadThread(ConferenceMessagingActivity.this, service, file, recepients, locationText);
						uploadThread.start();
						uploadingProgress.setVisibility(View.GONE);
					}
				});
				
				mFileDialog.showDialog();
			}
		};
			
		uploadFileButton.setOnClickListener(onUploadListener);
		
		View.OnClickListener capturePhotoListener = new View.OnClickListener()
		{
			public void onClick (View v)
			{
				
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				captureFileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, captureFileUri);
				startActivityForResult(cameraIntent, CAMERA_PHOTO_REQUEST);			    
			}
		};
		
		capturePhotoButton.setOnClickListener(capturePhotoListener);
		
		View.OnClickListener captureVideoListener = new View.OnClickListener()
		{
			public void onClick (View v)
			{
				Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
				captureFileUri = getOutputMediaFileUri(MEDIA_TYPE_VIDEO);
				videoIntent.putExtra(MediaStore.EXTRA_OUTPUT, captureFileUri);
				// A quality value of 1 requests high-quality video.
				videoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);				
				startActivityForResult(videoIntent, CAMERA_VIDEO_REQUEST);
			}
		};
		
		captureVideoButton.setOnClickListener(captureVideoListener);
		
		// An optional "message" extra is sent to every recipient on a background thread, which
		// first waits for binding by checking every 100 ms.
		final String message = getIntent().getStringExtra("message");
		if (message != null)
		{
			new Thread()
			{
				public void run()
				{
					while (service == null)
					{
						SystemClock.sleep(100);
					}
					
					// Profiles are fetched with true here but with false in sendMessage.
					SipProfile acc = SipProfile.getAllProfiles(getApplicationContext(), true).get (0);
						
					for (String recepient : recepients)
					{
						try 
						{
							// A RemoteException is logged and the loop goes on to the next
							// recipient.
							service.sendMessage (message, recepient, (int) acc.id);
						} 
						catch (RemoteException e) 
						{
							Log.e (getClass().getName(), "Error sending message " + message + " to " + recepient);
						}
						SystemClock.sleep (MESSAGE_TIMEOUT);
					}
				}
			}.start();
		}
		
		View.OnTouchListener captureVoiceListener = new View.OnTouchListener()
		{
			@SuppressLint("NewApi")
			public boolean onTouch(View v, MotionEvent event)
			{
				Log.e(getClass().getName(), "Voice mail: " + event.toString());
				
				// Press and hold: ACTION_DOWN starts recording, tints the button, shows a toast
				// and posts notification 16; ACTION_UP undoes these and uploads the recording.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					voiceMailRecorder.startRecording();
					
					captureVoiceButton.setColorFilter(getResources().getColor(R.color.etc_blue), PorterDuff.Mode.MULTIPLY);
					captureVoiceButton.invalidate();
					
					Toast.makeText(ConferenceMessagingActivity.this, "Voice message has started recording", Toast.LENGTH_SHORT).show();
					
					NotificationCompat.Builder mBuilder =
					        new NotificationCompat.Builder(ConferenceMessagingActivity.this)
					        .setSmallIcon(R.drawable.ic_mic)
					        .setContentTitle("Calrevex")
					        .setContentText("Voice message has started recording")
					        .setColor(getResources().getColor(R.color.etc_orange));

					Intent resultIntent = new Intent(ConferenceMessagingActivity.this, ConferenceMessagingActivity.class);

					TaskStackBuilder stackBuilder = TaskStackBuilder.create(ConferenceMessagingActivity.this);
					// Adds the manifest-declared parent activities so Back from the notification's
					// activity follows that hierarchy.
					stackBuilder.addParentStack(ConferenceMessagingActivity.class);

					stackBuilder.addNextIntent(resultIntent);
					PendingIntent resultPendingIntent =
					        stackBuilder.getPendingIntent(
					            0,
					            PendingIntent.FLAG_UPDATE_CURRENT
					        );
					mBuilder.setContentIntent(resultPendingIntent);
					NotificationManager mNotificationManager =
					    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					// The id allows the notification to be cancelled later on.
					mNotificationManager.notify(16, mBuilder.build());
					
					// Reports the touch as a click for accessibility; the event is consumed.
					v.performClick();
					return (true);
				}
				
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					NotificationManager notificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
					// Uses the same id 16 as the notify call on press.
					notificationManager.cancel(16);	
					
					captureVoiceButton.clearColorFilter();
					captureVoiceButton.invalidate();

					// Nothing is uploaded when the recorder returns null or a file that does not
					// exist.
					File record = voiceMailRecorder.stopRecording();
					
					if (record != null && record.exists())
					{
						String locationText = null;
						if (locationCheckBox.isChecked())
						{
							locationText = " | Lat: " + locationObtainer.getLatitude() 
										 + ", Lon: " + locationObtainer.getLongitude();
						}
						uploadThread = new UploadThread(ConferenceMessagingActivity.this, service, record, recepients, locationText);
						uploadThread.start();
					}
					return (true);
				}
				
				// Other actions, such as moves, are not consumed.
				return (false);
			}
		};
		
		captureVoiceButton.setOnTouchListener(captureVoiceListener);
	}
	
	private void handleIntent (Intent intent)
	{
	    if (intent == null)
	    {
	        return;
	    }
	    
	    // The data URI is read from the activity's own intent.
	    Uri data = getIntent().getData();
	    
	    if(data != null)
	    {
	        // The encoded path must contain '@'. It is split at the first one: for "hello@a@b" the
	        // message is "hello" and the contacts are "@a@b", with the '@' kept.
	        if(data.getScheme().equals("sipmessagelist"))
	        {
	            final String message = data.getEncodedPath().substring(0, data.getEncodedPath().indexOf("@"));
	            final String contacts = data.getEncodedPath().substring(data.getEncodedPath().indexOf("@"), data.getEncodedPath().length());

	            // Off the UI thread, once the service is bound
	            new Thread()
	            {
	                public void run()
	                {
	                    while (service == null)
	                    {
	                        SystemClock.sleep(100);
	                    }
	                    InstantMessageMultipleThread instantMessageMultipleThread = new InstantMessageMultipleThread(service, contacts, message);
	                    // run() is called directly, so the sending happens on this background
	                    // thread and not on a new one.
	                    instantMessageMultipleThread.run();
	                }
	            }.start();
	        }
	    }
	}
	
	/** Handles the results of photo and video capture */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    if (requestCode == CAMERA_PHOTO_REQUEST)
	    {
	        // The file is built from the stored captureFileUri; the returned data intent is not
	        // used.
	        if (resultCode == RESULT_OK && captureFileUri != null)
	        {
	            /** A photo is taken and saved in the location */
	            Toast.makeText(this, "Image saved to:\n" + captureFileUri, Toast.LENGTH_SHORT).show();
	            Log.e("FILETRANS", "selected file " + captureFileUri.getPath());
	    		File file = new File(captureFileUri.getPath());
	    		String locationText = null;
				if (locationCheckBox.isChecked())
				{
					locationText = " | Lat: " + locationObtainer.getLatitude() 
								 + ", Lon: " + locationObtainer.getLongitude();
				}
	    		uploadThread = new UploadThread(this, service, file, recepients, locationText);
				uploadThread.start();
	        }
	        else if (resultCode == RESULT_CANCELED)
	        {
	            /** User cancelled the image capture */
	        	Toast.makeText(this, "Photo capture canceled", Toast.LENGTH_SHORT).show();
	        }	        
	    }
	    // A plain if, but the two request codes differ, so at most one branch runs.
	    if (requestCode == CAMERA_VIDEO_REQUEST)
	    {
	        if (resultCode == RESULT_OK && captureFileUri != null)
	        {
	            /** A video is recorded and saved in the location */
	            Toast.makeText(this, "Video saved to:\n" + captureFileUri, Toast.LENGTH_SHORT).show(); 
	            Log.e("FILETRANS", "selected file " + captureFileUri.getPath());
	    		File file = new File(captureFileUri.getPath());
	    		String locationText = null;
				if (locationCheckBox.isChecked())
				{
					locationText = " | Lat: " + locationObtainer.getLatitude() 
								 + ", Lon: " + locationObtainer.getLongitude();
				}
	    		uploadThread = new UploadThread(this, service, file, recepients, locationText);
				uploadThread.start();
	        }
	        else if (resultCode == RESULT_CANCELED)
	        {
	            /** User cancelled the video capture */
	        	Toast.makeText(this, "Video capture canceled", Toast.LENGTH_SHORT).show();
	        }	        
	    }
	    super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		try
		{
			// Any exception, such as when no binding exists, is ignored.
			unbindService(connection);
		}
		catch (Exception e)
		{}
	}
	
	public String getMessageText()
	{
		// Returns an empty string when the view was not found.
		return (messageEdit != null ? messageEdit.getText().toString() : "");
	}
	
	/**
	 * Returns false when there are no recipients, or at the first RemoteException, which stops the
	 * remaining sends. The text is cleared and true is returned only after every recipient was
	 * sent to. The coordinates are read again for each recipient.
	 */
	public boolean sendMessage()
	{
		boolean result = false;
		
		// This runs before the empty check, so with no profiles get(0) throws even when there are
		// no recipients.
		SipProfile acc = SipProfile.getAllProfiles(getApplicationContext(), false).get(0);
		
		if (recepients.size() == 0)
		{
			return (result);
		}
		
		for (String recepient : recepients)
		{
			try
			{
			    String locationText = "";
			    if (locationCheckBox.isChecked())
			    {
			        locationText = " | Lat: " + locationObtainer.getLatitude() 
			                                 + ", Lon: " + locationObtainer.getLongitude();
			    }
			    
				service.sendMessage(getMessageText() + locationText, recepient, (int) acc.id);
			} 
			catch (RemoteException e)
			{
				Log.e(getClass().getName(), "Error sending message " + getMessageText() + " to " + recepient);
				return (result);
			}
			SystemClock.sleep(MESSAGE_TIMEOUT);
		}
		messageEdit.setText("");
		result = true;
		return (result);
	}
	
	/**
	 * Keeps listeners in insertion order; the same listener may be added more than once.
	 */
	class ListenerList<L> 
	{
	    private List<L> listenerList = new ArrayList<L>();
	    
	    public void add(L listener) 
	    {
	        listenerList.add(listener);
	    }
	    
	    public void fireEvent(FireHandler<L> fireHandler) 
	    {
	        // Dispatches over a copy, so a listener can add or remove listeners during the
	        // callback without a ConcurrentModificationException.
	        List<L> copy = new ArrayList<L>(listenerList);
	        for (L l : copy) 
	        {
	            fireHandler.fireEvent(l);
	        }
	    }
	    
	    public void remove(L listener) 
	    {
	        // Removes only the first matching entry.
	        listenerList.remove(listener);
	    }
	}	public class FileDialog
	{
	    /**
	     * List entry that navigates to the parent directory.
	     */
	    private static final String PARENT_DIR = "..";
	    private String[] fileList;
	    private File currentPath;

	    private ListenerList<FileSelectedListener> fileListenerList = new ListenerList<FileSelectedListener>();
	    
	    
	    public FileDialog(File path)
	    {
	        // Falls back to the app files directory when the given path does not exist.
	        this.loadFileList(path.exists() ? path : getFilesDir());
	    }
	    
	    /**
	     * @return file dialog
	     */
	    public Dialog createFileDialog()
	    {
	        Dialog dialog = null;
	        AlertDialog.Builder builder = new AlertDialog.Builder(ConferenceMessagingActivity.this);
	        
	        builder.setTitle(currentPath.getPath());
	        // The filter drops directories, so ".." is the only entry that can be a directory;
	        // picking it loads the parent and reopens the dialog, and picking a file notifies the
	        // listeners.
	        builder.setItems(fileList, new DialogInterface.OnClickListener()
	        {
	            public void onClick(DialogInterface dialog, int which)
	            {
	                String fileChosen = fileList[which];
	                File chosenFile = getChosenFile(fileChosen);
	                if (chosenFile.isDirectory())
	                {
	                    loadFileList(chosenFile);
	                    // The current dialog is closed before a new one is built from the reloaded
	                    // list.
	                    dialog.cancel();
	                    dialog.dismiss();
	                    showDialog();
	                }
	                else fireFileSelectedEvent(chosenFile);
	            }
	        });
	        
	        dialog = builder.show();
	        return dialog;
	    }

	    public void addFileListener(FileSelectedListener listener)
	    {
	        fileListenerList.add(listener);
	    }
	    
	    /**
	     * Show file dialog
	     */
	    public void showDialog()
	    {
	        createFileDialog().show();
	    }
	    
	    private void fireFileSelectedEvent(final File file)
	    {
	        fileListenerList.fireEvent(new FireHandler<FileSelectedListener>()
	        {
	            public void fireEvent(FileSelectedListener listener)
	            {
	                listener.fileSelected(file);
	            }
	        });
	    }
	    
	    private void loadFileList(File path)
	    {
	        currentPath = path;
	        List<String> result = new ArrayList<String>();
	        
	        if(path.exists())
	        {
	            // ".." is offered only when a parent exists, so the root gets none.
	            if(path.getParentFile() != null) result.add(PARENT_DIR);
	            FilenameFilter filter = new FilenameFilter()
	            {
	                public boolean accept(File dir, String filename)
	                {
	                    File sel = new File(dir, filename);
	                    // Only readable entries that are not directories are listed.
	                    return (sel.canRead() && !sel.isDirectory());
	                }
	            };
	            
	            String[] fileList = path.list(filter);
	            Collections.addAll(result, fileList);
	        }
	        
	        // When the path does not exist the list is empty and the dialog has no items.
	        fileList = (String[]) result.toArray(new String[result.size()]);
	    }
	    
	    private File getChosenFile(String fileChosen)
	    {
	        // ".." resolves to the parent of the directory currently shown.
	        if(fileChosen.equals(PARENT_DIR)) return currentPath.getParentFile();
	        else return new File(currentPath, fileChosen);
	    }
	}
	
	/**
	 * Callback that ListenerList calls once for each listener when it fires an event.
	 */
	public interface FireHandler<L> 
	{
	    void fireEvent(L l);
	}
	
	/**
	 * Notified with the file the user picked in FileDialog.
	 */
	public interface FileSelectedListener
	{
	    void fileSelected(File file);
	}
}
