/*
 * Entry screen that routes the user toward a configured account. Its buttons open the account
 * wizard or CalrevexSignUp. A sign-up that returns RESULT_OK leads straight into the wizard, and a
 * wizard that returns RESULT_OK triggers a relogin. Every attempt to leave goes through tryEnter
 * on a worker thread, which first requests any missing permissions and then checks the login
 * status. When permissions are granted later, the permission callback retries the attempt.
 */
package com.calrevex.app.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import com.normetix.api.SipProfile;
import com.normetix.utils.CustomDistribution;
import com.normetix.wizards.BasePrefsWizard;
import com.normetix.wizards.WizardUtils;
import com.calrevex.app.CalrevexApplication;
import com.calrevex.app.R;
import com.calrevex.app.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Entry screen. It moves on to CalrevexHome once a SIP profile exists, all listed permissions
 * are granted and the login status is not below zero.
 */
public class CalrevexSplash extends Activity {
	/**
	 * Request codes tell onActivityResult which screen returned; the two account-wizard codes are
	 * handled alike, and the permission code ties the request in checkPermissions to
	 * onRequestPermissionsResult.
	 */
	protected static final int REQUEST_EDIT_DISTRIBUTION_ACCOUNT = 0;
	protected static final int SIGN_IN_REQUEST = 170;
	protected static final int SIGN_UP_REQUEST = 187;
	private static final int MISSING_PERMISSIONS_REQUEST = 0xFF;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splashscreen);
		Log.i(getClass().getName(), "view set");
		findViewById(R.id.progressBar).setVisibility(View.GONE);
		findViewById(R.id.relativeLayout).setVisibility(View.VISIBLE);

		final Button buttonCreate = (Button) findViewById(R.id.buttonCreate);
		final Button buttonSignUp = (Button) findViewById(R.id.buttonSignUp);

		final OnClickListener signInListener = new OnClickListener() {
			public void onClick(View v) {
				editAccount();
			}
		};
		final OnClickListener signUpListener = new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(CalrevexSplash.this, CalrevexSignUp.class);
				startActivityForResult(intent, SIGN_UP_REQUEST);
			}
		};

		buttonCreate.setOnClickListener(signInListener);
		buttonSignUp.setOnClickListener(signUpListener);

		// The profile lookup and the entry check run off the UI thread; with no stored profile the
		// user stays here and must use a button.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!SipProfile.getAllProfiles(CalrevexSplash.this, false).isEmpty()) {
					tryEnter();
				}
			}
		}).start();
	}

	protected void editAccount() {
		// An empty profile list decides between creating a new account and editing the existing
		// one; the two paths return with different request codes.
		if (SipProfile.getAllProfiles(CalrevexSplash.this, false).isEmpty()) {
			// No local profile yet: launch the account wizard
			WizardUtils.WizardInfo info = CustomDistribution.getCustomDistributionWizard();
			Intent it = new Intent(getBaseContext(), BasePrefsWizard.class);
			it.putExtra("wizard", info.id);
			startActivityForResult(it, SIGN_IN_REQUEST);
		} else {
			// Edit an existing account
			WizardUtils.WizardInfo info = CustomDistribution.getCustomDistributionWizard();

			// Looks up accounts created by the distribution wizard; only the first row's id is
			// used, and without a row the wizard opens with no id extra.
			Cursor c = getContentResolver().query(SipProfile.ACCOUNT_URI, new String[] {
					SipProfile.FIELD_ID
			}, SipProfile.FIELD_WIZARD + "=?", new String[] {
					info.id
			}, null);
			Intent it = new Intent(this, BasePrefsWizard.class);
			it.putExtra("wizard", info.id);

			// Try to add the current editing account id if available
			Long accountId = null;
			if (c != null && c.getCount() > 0) {
				try {
					c.moveToFirst();
					accountId = c.getLong(c.getColumnIndex(SipProfile.FIELD_ID));
				} catch (Exception e) {
					Log.e(getClass().getName(), "Error while getting wizard", e);
				} finally {
					c.close();
				}
			}
			if (accountId != null) {
				it.putExtra(SipProfile.FIELD_ID, accountId);
			}
			startActivityForResult(it, REQUEST_EDIT_DISTRIBUTION_ACCOUNT);
		}
	}

	private boolean canEnter() {
		Log.d(getClass().getName(), "canEnter entered");
		// Requires at least one stored profile and a login status of zero or more, so a status of
		// -1 keeps the user on this screen.
		return (!SipProfile.getAllProfiles(this, false).isEmpty() && CalrevexApplication
				.getNetworkManager().getUserLoginStatus() > -1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == SIGN_IN_REQUEST || requestCode == REQUEST_EDIT_DISTRIBUTION_ACCOUNT) {
			if (resultCode == RESULT_OK) {
				Log.d(getClass().getName(), "onActivityResult : SIGN_IN_REQUEST");

				new Thread(new Runnable() {
					public void run() {
						// relogin runs before tryEnter on the same worker thread, so the
						// login-status check happens only after relogin returns.
						CalrevexApplication.relogin();
						tryEnter();
					}

				}).start();
			}
		}
		if (requestCode == SIGN_UP_REQUEST) {
			if (resultCode == RESULT_OK) {
				Log.d(getClass().getName(), "onActivityResult : SIGN_UP_REQUEST");
				// After a successful sign-up the account wizard opens, by the same path as the
				// sign-in button.
				editAccount();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void tryEnter() {
		Log.d(getClass().getName(), "tryEnter entered");
		// checkPermissions goes first and short-circuits: while permissions are missing it asks
		// for them and canEnter is not evaluated; the retry comes from onRequestPermissionsResult.
		if (checkPermissions() && canEnter()) {
			Log.d(getClass().getName(), "starting CalrevexHome");
			Intent intent = new Intent(this, CalrevexHome.class);
			// Home is started with NEW_TASK and CLEAR_TOP, and finish() removes this screen so it
			// is not left behind Home.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} else {
			// tryEnter is called from worker threads, so the toast is posted to the UI thread; the
			// same message appears whether permissions or the login status blocked entry.
			runOnUiThread(new Runnable() {
				public void run() {
					Log.d(getClass().getName(), "canEnter returned false");
					Toast.makeText(CalrevexSplash.this, "User credentials not approved yet",
							Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
		 String[] permissions, int[] grantResults)
	{
		if (requestCode == MISSING_PERMISSIONS_REQUEST) {
			boolean allGranted = true;
			// A single denial blocks the retry; an empty result array leaves allGranted true and
			// still retries.
			for (int r: grantResults) {
				if (r == PackageManager.PERMISSION_DENIED)
					allGranted = false;
			}
			if (allGranted) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The retry mirrors onCreate: entry is attempted only when a profile
						// already exists.
						if (!SipProfile.getAllProfiles(CalrevexSplash.this, false).isEmpty()) {
							tryEnter();
						}
					}
				}).start();
			}
		}
	}

	private boolean checkPermissions() {
		int permissionCamera = ContextCompat.checkSelfPermission(
				CalrevexApplication.getAppContext(), Manifest.permission.CAMERA);
		int permissionFineLocation = ContextCompat.checkSelfPermission(
				CalrevexApplication.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION);
		int permissionCoarseLocation = ContextCompat.checkSelfPermission(
				CalrevexApplication.getAppContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
		int permissionAudio = ContextCompat.checkSelfPermission(
				CalrevexApplication.getAppContext(), Manifest.permission.RECORD_AUDIO);
		int permissionReadStorage = ContextCompat.checkSelfPermission(
				CalrevexApplication.getAppContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
		int permissionWriteStorage = ContextCompat.checkSelfPermission(
				CalrevexApplication.getAppContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int permissionReadContacts = ContextCompat.checkSelfPermission(
				CalrevexApplication.getAppContext(), Manifest.permission.READ_CONTACTS);
		int permissionWriteContacts = ContextCompat.checkSelfPermission(
				CalrevexApplication.getAppContext(), Manifest.permission.WRITE_CONTACTS);
		int permissionUseSip = ContextCompat.checkSelfPermission(
				CalrevexApplication.getAppContext(), Manifest.permission.USE_SIP);
		int permissionConfigSip = ContextCompat.checkSelfPermission(
				CalrevexApplication.getAppContext(), com.calrevex.app.Manifest.permission.CONFIGURE_SIP);
		
		// Keyed by permission name so the denied ones can be collected below; the containsValue
		// check skips building the list when all ten are granted.
		HashMap<String, Integer> permissions = new HashMap<String, Integer>();
		permissions.put(Manifest.permission.CAMERA, permissionCamera);
		permissions.put(Manifest.permission.ACCESS_FINE_LOCATION, permissionFineLocation);
		permissions.put(Manifest.permission.ACCESS_COARSE_LOCATION, permissionCoarseLocation);
		permissions.put(Manifest.permission.RECORD_AUDIO, permissionAudio);
		permissions.put(Manifest.permission.READ_EXTERNAL_STORAGE, permissionReadStorage);
		permissions.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, permissionWriteStorage);
		permissions.put(Manifest.permission.READ_CONTACTS, permissionReadContacts);
		permissions.put(Manifest.permission.WRITE_CONTACTS, permissionWriteContacts);
		permissions.put(Manifest.permission.USE_SIP, permissionUseSip);
		permissions.put(com.calrevex.app.Manifest.permission.CONFIGURE_SIP, permissionConfigSip);
		
		boolean result = true;
		
		if (permissions.containsValue(PackageManager.PERMISSION_DENIED)) {
			ArrayList<String> unauthorizedPermissions = new ArrayList<String>();
			for (Map.Entry<String, Integer> permission : permissions.entrySet()) {
				if (permission.getValue().equals(PackageManager.PERMISSION_DENIED)) {
					unauthorizedPermissions.add(permission.getKey());
				}
			}
			// Only the denied permissions are requested. The answer arrives asynchronously in
			// onRequestPermissionsResult, so false is returned now regardless of what the user
			// chooses.
			ActivityCompat.requestPermissions(this, unauthorizedPermissions.toArray(new String[unauthorizedPermissions.size()])
					, MISSING_PERMISSIONS_REQUEST);
			result = false;
		}
		
		return result;
	}
}
