/*
 * Browses the archive as a list and launches a chosen program. onCreate loads the root page, and a
 * tap on a folder pushes a NavigationEntry and loads that page. Back pops one level and restores
 * the list cached for it. Tapping a program passes it to ProgramInfoAdapter.showProgramInfo and
 * sets selectedItem, after which taps index that item's option pairs. A "RUN " option downloads a
 * ZIP on a worker thread, extracts the matching file, and either starts MainActivity with it or
 * returns it as this activity's result.
 */
package com.dalbenor.emulib;

import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.net.ftp.FTPClient;

public class WorldOfSpectrum extends ListActivity
{
	/**
	 * One browsing level. items stays null until the user moves deeper, when the list shown at
	 * that level is saved so Back can restore it without downloading again.
	 */
	private class NavigationEntry {
		public String path;	public ArrayList<ArchiveItem> items;
		NavigationEntry(String path) { this.path = path; this.items = null; }
	}
	/**
	 * The top entry's index is also the mode passed to loadSoftwareList. The root (0) parses
	 * category links, the next level (1) parses letter pages, and deeper levels collect only
	 * program entries.
	 */
	private ArrayList<NavigationEntry> navStack;
	/**
	 * A non-null value means a program is open: taps then select its options, and Back clears it.
	 */
	private ArchiveItem selectedItem;
	/**
	 * Written by the download thread and read in onFinish after the Handler post.
	 */
	private String downloadedPath;
	private EMULib emuLib;

	public final static String speccyDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Speccy";
	// The archive site; the emulib.site system property points it elsewhere
	public final static String siteUrl = System.getProperty("emulib.site", "https://www.worldofspectrum.org/");
	public static ArrayList<ArchiveItem> currentItems = null;

	// Downloads a ZIP archive over HTTP(S) or FTP and extracts the first entry
	// whose extension matches the archive name without ".zip"
	private String downloadAndExtract(String urlStr) {
		Matcher m = Pattern.compile("(https|http|ftp)://(.*?)(/.*)/(.*?)").matcher(urlStr);
		if(m.matches() == false) return null;
		String host  = m.group(2);
		String path  = m.group(3);
		String fn    = m.group(4);
		// With "Foo.tap.zip", outFn is "Foo.tap", outRE is "tap", and the pattern accepts any
		// entry ending in ".tap", ignoring case.
		String outFn = fn.replaceAll("(?i)\\.zip$", "");
		String outRE = outFn.replaceAll("^.*\\.", "");
		Pattern regex = Pattern.compile("(?i).*\\." + outRE);
		String extractedPath = null;
		try {
			File dirTest = new File(speccyDir);
			if(!dirTest.exists() || !dirTest.isDirectory()) dirTest.mkdir();

			// The archive is saved under its own name in speccyDir and deleted once extraction
			// ends.
			File outFnFile = new File(speccyDir + "/" + fn);
			OutputStream fos = new FileOutputStream(outFnFile);
			if(urlStr.startsWith("http://") || urlStr.startsWith("https://"))
			{
				InputStream is = new URL(urlStr).openStream();
				byte[] fb = new byte[4096]; int sz;
				while((sz = is.read(fb, 0, fb.length)) > 0) fos.write(fb, 0, sz);
				is.close();
			}
			else
			{
				FTPClient ftp = new FTPClient();
				ftp.connect(InetAddress.getByName(host));
				ftp.login("anonymous", "anonymous@");
				ftp.changeWorkingDirectory(path);
				ftp.setFileType(FTPClient.BINARY_FILE_TYPE);
				// Passive mode is set before retrieveFile, so the client opens the data
				// connection.
				ftp.enterLocalPassiveMode();
				ftp.retrieveFile(fn, fos);
				ftp.logout();
				ftp.disconnect();
			}
			// The archive is closed before ZipFile reads it, so every byte has been written.
			fos.close();

			ZipFile zf = new ZipFile(outFnFile);
			for(Enumeration<? extends ZipEntry> e = zf.entries(); e.hasMoreElements(); )
			{
				ZipEntry zfe = e.nextElement();
				// Only the first matching file entry is extracted. It is written as outFn directly
				// in speccyDir, whatever its name or folder inside the archive.
				if(zfe.isDirectory()) continue;
				if(regex.matcher(zfe.getName()).matches())
				{
					extractedPath = speccyDir + "/" + outFn;
					InputStream fis = zf.getInputStream(zfe);
					byte[] fb = new byte[16384];
					fos = new FileOutputStream(extractedPath);
					int sz;
					while((sz = fis.read(fb)) != -1) fos.write(fb, 0, sz);
					fos.close();
					fis.close();
					break;
				}
			}
			zf.close();
		}
		catch(Exception ex) {
			Log.e("emulib", "Failed downloading '" + urlStr + "': " + ex.toString());
		}
		// The ZIP is removed on success and failure alike. The result is null when the URL has no
		// supported scheme or no entry matched.
		File outFnFile = new File(speccyDir + "/" + fn);
		if(outFnFile.exists()) outFnFile.delete();
		return extractedPath;
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		setContentView(getListView());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Leaving without running a program reports cancellation to a caller.
		setResult(RESULT_CANCELED);
		emuLib = new EMULib(this);
		navStack = new ArrayList<NavigationEntry>();
		selectedItem = null;
		downloadedPath = null;

		SharedPreferences sp = emuLib.getPrefs();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) getActionBar().setDisplayHomeAsUpEnabled(true);
		if(emuLib.isOverscanSupported()) EMULib.applyOverscan(this, sp.getBoolean("AddOverscan", true));
		getListView().setDrawSelectorOnTop(true);

		// The root page sits at depth 0, so it loads in mode 0.
		navStack.add(new NavigationEntry("archive.html"));
		final Activity activity = this;
		SoftwareListAdapter.loadSoftwareList(this, navStack.get(navStack.size()-1).path, navStack.size()-1, new Runnable(){
			public void run() {
				// An empty root list closes the activity with a toast only when the site answers.
				// Otherwise the empty list stays on screen.
				if(currentItems.size() > 0) {
					setListAdapter(new SoftwareListAdapter(activity, R.layout.wos_entry, WorldOfSpectrum.currentItems));
				} else if(emuLib.isReachable(siteUrl + "archive/")) {
					Toast.makeText(getApplicationContext(), "Unable to parse WorldOfSpectrum website, going there directly...", Toast.LENGTH_LONG).show();
					activity.finish();
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// At the root, Back closes the activity. Deeper down, it drops the top level, shows
			// the list cached in the new top entry, and leaves any open program.
			if(navStack.size() <= 1) finish();
			else {
				navStack.remove(navStack.size()-1);
				currentItems = navStack.get(navStack.size()-1).items;
				selectedItem = null;
				setListAdapter(new SoftwareListAdapter(this, R.layout.wos_entry, currentItems));
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		if(selectedItem == null) {
			if((position >= 0) && (position < currentItems.size())) {
				final ArchiveItem item = (currentItems!=null) ? currentItems.get(position) : null;
				if(item != null) {
					final Activity activity = this;
					// The visible list is saved in the current level before the new level is
					// pushed, which is what Back restores.
					navStack.get(navStack.size()-1).items = currentItems;
					// A folder's link becomes the new level's path, loaded with the new depth as
					// its mode.
					navStack.add(new NavigationEntry(item.link));
					if(item.type.equals("FOLDER")) {
						SoftwareListAdapter.loadSoftwareList(this, navStack.get(navStack.size()-1).path, navStack.size()-1, new Runnable(){
							public void run() {
								setListAdapter(new SoftwareListAdapter(activity, R.layout.wos_entry, currentItems));
							}
						});
					} else {
						// For a program, the pushed entry keeps null items, and Back pops it to
						// return to the saved list.
						selectedItem = item;
						ProgramInfoAdapter.showProgramInfo(this, selectedItem);
					}
				}
			}
		} else {
			if((position >= 0) && (position < selectedItem.items.size())) {
				final Pair<String,String> pair = selectedItem.items.get(position);
				// Only options whose label starts with "RUN " start a download; the second element
				// is the archive URL.
				if(pair.first.startsWith("RUN ")) {
					// The lock is checked before the download and again after it, when the
					// extracted file is deleted.
					if(emuLib.isDeluxeLocked()) {
						emuLib.showUpgradeDialog(getPackageName() + ".deluxe", getString(com.dalbenor.speccy.deluxe.R.string.NoFeature_Msg).replace("XXX", "Speccy"));
						emuLib.logEvent("WOSBlock " + selectedItem.toString());
						return;
					}
					final ProgressDialog dialog = new ProgressDialog(this);
					dialog.setCancelable(true);
					dialog.setCanceledOnTouchOutside(true);
					dialog.setMessage("Downloading program...");
					dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					dialog.show();
					final Activity activity = this;
					final Handler handler = new Handler();
					final Runnable onFinish = new Runnable() {
						public void run() {
							// The user cancelled the download: the program is not run
							if(!dialog.isShowing()) return;
							// The dialog is closed here rather than earlier, so a dialog the user
							// cancelled still stops the run.
							dialog.cancel();
							if((downloadedPath != null) && (selectedItem != null))
							{
								if(emuLib.isDeluxeLocked()) {
									(new File(downloadedPath)).delete();
									emuLib.showUpgradeDialog(getPackageName() + ".deluxe", getString(com.dalbenor.speccy.deluxe.R.string.NoFeature_Msg).replace("XXX", "Speccy"));
									emuLib.logEvent("WOSBlock " + selectedItem.toString());
									return;
								}
								(new File(downloadedPath.replaceAll("\\.[^\\.]+$", ".sta"))).delete();
								(new File(downloadedPath+".png")).delete();
								Intent out = new Intent(Intent.ACTION_VIEW, (new SAFFile(activity, downloadedPath)).toUri());
								emuLib.logEvent("WOSRun " + selectedItem.toString());
								// When started from the launcher, the file is opened in
								// MainActivity. When another activity started this one, the file
								// is returned as the result instead.
								if(Intent.ACTION_MAIN.equals(getIntent().getAction()))
								{
									out.setClassName(getPackageName(), "com.dalbenor.emulib.MainActivity");
									startActivity(out);
								}
								else
								{
									setResult(RESULT_OK, out);
									finish();
								}
							}
						}
					};
					new Thread() {
						public void run() {
							// The worker only stores the path; all UI work happens in onFinish on
							// the main thread.
							downloadedPath = downloadAndExtract(pair.second);
							handler.post(onFinish);
						}
					}.start();
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemID = item.getItemId();
		// The action bar's home button behaves exactly like Back, including leaving only one
		// level.
		if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && (itemID == android.R.id.home)) { dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); return true; }
		return super.onOptionsItemSelected(item);
	}

}
