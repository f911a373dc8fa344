/*
 * Shows a contact list that a background thread loads and returns the tapped entry's number to the
 * calling activity. onCreate starts the loader thread. The thread shows a progress view, builds
 * the adapter, and polls until the adapter is ready or empty. It then attaches the adapter on the
 * UI thread and hides the progress view. The contactsAdapter field is written on that worker
 * thread and read by the UI callbacks. A tap copies the row's number into the search field, and
 * sendPositiveResult packs it into the result intent and finishes.
 */
package com.normetix.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.normetix.api.SipProfile;
import com.calrevex.app.CalrevexApplication;
import com.calrevex.app.R;
import com.calrevex.app.network.NetworkManager;
import com.calrevex.app.utils.Log;
import com.calrevex.app.utils.adapters.ContactsAdapter;

import java.util.List;

public class PickupSipUri extends Activity {

	private EditText editText;
	private ListView userList;
	private ContactsAdapter contactsAdapter;
	private NetworkManager networkManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pickup_uri);

		this.editText = (EditText) findViewById(R.id.contact_search);
		this.editText.setVisibility(View.INVISIBLE);
		this.networkManager = CalrevexApplication.getNetworkManager();
		
		// The thread looks the list up again and attaches the adapter itself on the UI thread once
		// loading ends.
		fetchContent();

		userList = (ListView) this.findViewById(R.id.autoCompleteList);

		TextWatcher filterTextWatcher = new TextWatcher() {

			public void onTextChanged(final CharSequence s, final int start,
					final int before, final int count) {
			}

			public void beforeTextChanged(final CharSequence s,
					final int start, final int count, final int after) {
			}

			public void afterTextChanged(final Editable s) {
				// Each edit hands the whole current text to the adapter as its selected text.
				contactsAdapter.setSelectedText(s.toString());
			}
		};
		editText.addTextChangedListener(filterTextWatcher);

		userList.setAdapter(contactsAdapter);
		userList.setFastScrollEnabled(true);
		userList.setVisibility(View.VISIBLE);
		userList.setClickable(true);
		userList.setLongClickable(false);
		userList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(final AdapterView<?> parent,
					final View view, final int position, final long id) {

				// sendPositiveResult reads its result from the search field, so the tapped row's
				// number must be copied there first.
				editText.setText(((TextView) view.findViewById(R.id.number))
						.getText());
			
				sendPositiveResult();
			}
		});

	}

	/**
	 * A Thread object can be started only once, so fetchContent can run once per activity
	 * instance.
	 */
	private Thread fetchContentThread = new Thread(new Runnable() {
		public void run() {
			if (this != null) {

				runOnUiThread(new Runnable() {
					public void run() {
						findViewById(R.id.uploading_progress).setVisibility(
								View.VISIBLE);
					}
				});
				try {
					// setupAdapter blocks while it sleeps, which is why it runs on this worker
					// thread and not on the UI thread.
					setupAdapter();
				} catch (NullPointerException e) {
					Log.e(getClass().getName(),
							"Null pointer exception while setting up adapters",
							e);
				}
				runOnUiThread(new Runnable() {
					public void run() {
						ListView userList = (ListView) findViewById(R.id.autoCompleteList);
						if (userList != null) {
							userList.setAdapter(contactsAdapter);

						}
						findViewById(R.id.uploading_progress).setVisibility(
								View.GONE);
					}
				});
			}
		}
	});

	private void fetchContent() {
		fetchContentThread.start();
	}

	private void setupAdapter() throws NullPointerException {
		contactsAdapter = new ContactsAdapter(this);

		// Wait until the adapter has loaded, giving up if it turns out empty
		while (!contactsAdapter.isReady()) {
			// Polls every 100 ms; an adapter that becomes ready at 350 ms is seen after four
			// sleeps, at about 400 ms.
			SystemClock.sleep(100L);
			if (contactsAdapter.isEmpty()) {
				break;
			}
		}
		contactsAdapter.setSelectedText("");
	}

	private void sendPositiveResult() {
		Intent resultValue = new Intent();
		String result = editText.getText().toString();
		if (result != null) {
			Intent it = getIntent();
			if (it != null) {
				Bundle b = it.getExtras();
				if (b != null) {
					// The caller's own extras are copied back so it receives them along with the
					// result.
					resultValue.putExtras(b);
				}
			}

			resultValue.putExtra(Intent.EXTRA_PHONE_NUMBER, result);

			List<SipProfile> accountList = SipProfile
					.getAllProfiles(getApplicationContext(), false);
			// With a profile stored, the first one's acc_id is returned as "id".
			if (!accountList.isEmpty()) {
				SipProfile account = accountList.get(0);
				resultValue.putExtra("id", account.acc_id);
			}

			setResult(RESULT_OK, resultValue);

		} else {
			setResult(RESULT_CANCELED);
		}
		// The result set above goes back to the caller when the activity finishes.
		finish();
	}

}
