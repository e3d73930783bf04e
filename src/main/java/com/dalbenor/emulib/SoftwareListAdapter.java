/*
 * Downloads one archive page and turns it into list rows for the browser. loadSoftwareList fetches
 * the page on a worker thread while a cancelable spinner shows, and scans each line with regular
 * expressions into ArchiveItem rows. It publishes them in the shared static
 * WorldOfSpectrum.currentItems, then runs the callback through a Handler on the calling thread.
 * The adapter displays such a list, title over type. Callers should read currentItems only inside
 * the callback, because it is replaced after every load, whether or not the load succeeded.
 */
package com.dalbenor.emulib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class SoftwareListAdapter extends ArrayAdapter<ArchiveItem>
{
	/**
	 * The same list is passed to super and kept here, so getItem and getView index the rows the
	 * ArrayAdapter counts.
	 */
	private Context context; private int layoutResourceId; private ArrayList<ArchiveItem> items;

	public SoftwareListAdapter(Context context, int layoutResourceId, ArrayList<ArchiveItem> items) {
		super(context, layoutResourceId, items);
		this.items = items;
		this.context = context;
		this.layoutResourceId = layoutResourceId;
	}

	/**
	 * A negative position yields null instead of an exception; positions past the end still throw
	 * from ArrayList.get.
	 */
	public ArchiveItem getItem(int position) {
		return (position >= 0) ? items.get(position) : null;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final ArchiveItem item = items.get(position);
		// A recycled row keeps its inflated layout, so only a fresh row is inflated, and it is not
		// attached to the parent.
		if(convertView == null) convertView = LayoutInflater.from(context).inflate(layoutResourceId, null);
		TextView txt1 = convertView.findViewById(com.dalbenor.speccy.deluxe.R.id.TextView01);
		TextView txt2 = convertView.findViewById(com.dalbenor.speccy.deluxe.R.id.TextView02);
		txt1.setText(item.title);
		txt2.setText(item.type);
		// The colour is set on every call because a recycled view keeps the previous row's colour;
		// odd positions such as 3 get the tint and even ones get white.
		convertView.setBackgroundColor(((position & 1) != 0) ? 0xFFF0FFF0 : Color.WHITE);
		return convertView;
	}

	/**
	 * Group 1 is the relative link, which must start with one of the listed folder names, and
	 * group 3 is the label.
	 */
	private static final Pattern FOLDER_LINK_PATTERN = Pattern.compile("<A HREF=\"((games|textadv|educatio|demos|utils|misc|compilations|covertapes|disks|type-ins|tieins|basedon).*?)\">(.*?)</A>");
	/**
	 * Matches links to pages named by one character plus ".html", such as "a.html"; the unescaped
	 * dot accepts any single character.
	 */
	private static final Pattern PAGE_LINK_PATTERN = Pattern.compile("<A HREF=\"(.\\.html)\">(.*?)</A>");
	/**
	 * Group 1 is the numeric id, used as the item's link, and group 2 is the title. Group 4 holds
	 * the digits, possibly none, after whitespace or font and table-cell markup, and becomes the
	 * item's type.
	 */
	private static final Pattern ENTRY_LINK_PATTERN = Pattern.compile("<A HREF=\"/infoseekid\\.cgi\\?id=(\\d+)\">(.*?)</A>(\\s+|</FONT><TD.*?><FONT.*?>)(\\d*)");

	// Mode 0 parses top-level category links, mode 1 parses letter index pages;
	// program entries are collected in every mode
	public static void loadSoftwareList(final Activity activity, final String path, final int mode, final Runnable callback)
	{
		final ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setMessage("Downloading software list...");
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Created on the calling thread, so onFinish runs on that thread's looper rather than on
		// the worker.
		final Handler handler = new Handler();
		final Runnable onFinish = new Runnable() {
			public void run() {
				// When the activity is finishing, the dialog is left alone and the callback is
				// skipped.
				if (!activity.isFinishing()) {
					dialog.dismiss();
					if(callback != null) callback.run();
				}
			}
		};
		final Thread thread = new Thread() {
			public void run()
			{
				ArrayList<ArchiveItem> newItems = new ArrayList<ArchiveItem>();
				try {
					URL url = new URL(WorldOfSpectrum.siteUrl + path);
					BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
					// Folder links are relative to the page's directory: "games/a.html" gives the
					// prefix "games/". A path without a slash adds no prefix.
					String folder = path.contains("/") ? path.replaceAll("/.*?$", "/") : "";
					String line; Matcher m;
					while((line = in.readLine()) != null)
					{
						switch(mode)
						{
							// Mode 0 is the root page, where category folders are listed.
							case 0:
							m = FOLDER_LINK_PATTERN.matcher(line);
							while(m.find()) newItems.add(new ArchiveItem(m.group(3), folder + m.group(1), "FOLDER"));
							break;

							// Mode 1 is a category page, where letter index pages are listed as
							// folders.
							case 1:
							m = PAGE_LINK_PATTERN.matcher(line);
							while(m.find()) newItems.add(new ArchiveItem(m.group(2), folder + m.group(1), "FOLDER"));
							break;
						}
						// Program entries are scanned on every line in every mode, so one page can
						// mix folders and programs.
						m = ENTRY_LINK_PATTERN.matcher(line);
						while(m.find()) newItems.add(new ArchiveItem(m.group(2), m.group(1), m.group(4)));
					}
					in.close();
				}
				catch(Exception ex) {
					Log.e("emulib", "Failed loading '" + WorldOfSpectrum.siteUrl + path + "': " + ex.toString());
				}
				// The list is published even after an exception, so a failed load leaves an empty
				// or partial list.
				WorldOfSpectrum.currentItems = newItems;
				handler.post(onFinish);
			}
		};
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){ public void onCancel(DialogInterface arg0) { thread.interrupt();} });
		// The dialog and its cancel listener are set up before the thread starts.
		dialog.show();
		thread.start();
	}
};
