/*
 * Wraps either a file path or a document Uri, whichever constructor was used, so callers get a Uri
 * and check read access the same way. The Activity is needed only to reach the content resolver's
 * persisted grants.
 */
package com.dalbenor.emulib;

import android.app.Activity;
import android.content.UriPermission;
import android.net.Uri;

import java.io.File;

// A file given either by its path or by a document Uri
public class SAFFile
{
	private Activity activity;
	private String path;
	private Uri uri;

	public SAFFile(Activity activity, String path) { this.activity = activity; this.path = path; }
	public SAFFile(Activity activity, Uri uri) { this.activity = activity; this.uri = uri; }

	public Uri toUri() {
		return (uri != null) ? uri : Uri.fromFile(new File(path));
	}

	// A path must be readable; a document Uri must be covered by a persisted read grant
	public boolean canRead() {
		if(uri == null) return new File(path).canRead();
		String doc = uri.toString();
		for(UriPermission perm : activity.getContentResolver().getPersistedUriPermissions()) {
			String granted = perm.getUri().toString();
			// The slash makes a grant cover only its own Uri and what lies below it: with TREE
			// granted, TREE + "/document/primary%3AGames" matches, while TREE + "Other" does not.
			if(perm.isReadPermission() && (doc.equals(granted) || doc.startsWith(granted + "/"))) return true;
		}
		return false;
	}
}
