/*
 * Callback through which a fragment learns the activity that opened it.
 */
package com.calrevex.app.ui;

import android.app.Activity;

public interface OpenableFragment {
	public void onFragmentOpened(Activity activity);
}
