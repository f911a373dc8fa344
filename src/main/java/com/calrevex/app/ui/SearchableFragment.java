/*
 * Contract for fragments that can be given a text to search for.
 */
package com.calrevex.app.ui;

public interface SearchableFragment {
	void searchForText(String searchString);
	
}
