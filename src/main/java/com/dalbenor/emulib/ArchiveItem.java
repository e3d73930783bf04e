/*
 * Holds one entry of the archive list: its title, link and type, the label and value rows of a
 * program page, and screenshots kept by list position. The synchronized map lets loader threads
 * store images while the list reads them.
 */
package com.dalbenor.emulib;

import android.graphics.drawable.BitmapDrawable;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

// An entry of the archive list: a folder page, or a program whose page rows and screenshots
// ProgramInfoAdapter fills in
class ArchiveItem
{
	public String title, link, type;
	public ArrayList<Pair<String,String>> items = new ArrayList<Pair<String,String>>();
	// Screenshots by list position, put from the threads that load them
	public Map<Integer,BitmapDrawable> screenshots = Collections.synchronizedMap(new HashMap<Integer,BitmapDrawable>());

	ArchiveItem(String title, String link, String type) { this.title = title; this.link = link; this.type = type; }

	@Override
	public String toString() { return title + " (" + link + ")"; }
}
