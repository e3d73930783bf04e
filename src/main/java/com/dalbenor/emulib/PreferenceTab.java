/*
 * Looks up the XML resource named by the "Page" extra in this package and adds its preferences; a
 * name that does not resolve gives identifier 0.
 */
package com.dalbenor.emulib;

import android.os.Bundle;
import android.preference.PreferenceActivity;

// One tab of the settings screen: shows the preference page named by the "Page" extra
public class PreferenceTab extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(getResources().getIdentifier(getIntent().getStringExtra("Page"), "xml", getPackageName()));
	}
}
