/*
 * Gathers the front end's helpers around one Activity: default settings, window size and overscan
 * padding, the deluxe lock, store links, logging and a reachability probe. The lock, unlock target
 * and store calls work together: isLocked looks up getUnlockTarget, and showUpgradeDialog opens
 * that package's store page through openMarket. The static helpers take their own Activity and can
 * be used before an instance exists. isReachable does blocking network work on a thread of its own
 * and waits for it.
 */
package com.dalbenor.emulib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

// The front end's helpers: settings, the deluxe edition's lock and the store, window style
public class EMULib
{
	private Activity activity;

	public EMULib(Activity activity) { this.activity = activity; }

	// The default shared preferences, which the preference pages edit
	public static SharedPreferences getSharedPrefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public SharedPreferences getPrefs() { return getSharedPrefs(activity); }

	// TV editions are driven by a remote and have no use for the on-screen toolbar
	public static boolean needsToolBar(String packageName) { return !packageName.endsWith(".tv"); }

	// A floating window draws no background of its own behind the content
	public static boolean needsBackground(Activity activity) { return activity.getWindow().isFloating(); }

	// Lets the window fill the screen, or wrap its content again
	public static void applyWindowStyle(Activity activity, boolean on) {
		int size = on ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
		// Width and height get the same size, so on fills the screen both ways, and off wraps the
		// content both ways.
		activity.getWindow().setLayout(size, size);
	}

	// TV screens may crop the picture's edges
	public boolean isOverscanSupported() {
		UiModeManager ui = (UiModeManager)activity.getSystemService(Context.UI_MODE_SERVICE);
		// Any other mode type, such as a normal phone, gives false.
		return ui.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
	}

	// Keeps the content 5% away from each edge of the screen
	public static void applyOverscan(Activity activity, boolean on) {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		// Integer division by 20 gives 5%: a 1920x1080 screen gets 96 px left and right and 54 px
		// top and bottom, and off resets all four to zero.
		int x = on ? dm.widthPixels / 20 : 0, y = on ? dm.heightPixels / 20 : 0;
		activity.findViewById(android.R.id.content).setPadding(x, y, x, y);
	}

	// Locked until the deluxe edition is installed
	public boolean isLocked() {
		try {
			// getPackageInfo throws NameNotFoundException when the package is absent, so reaching
			// the next line means the deluxe package is installed; flags 0 ask for no extra
			// detail.
			activity.getPackageManager().getPackageInfo(getUnlockTarget(), 0);
			return false;
		} catch(PackageManager.NameNotFoundException ex) {
			return true;
		}
	}

	public boolean isDeluxeLocked() { return isLocked(); }

	/**
	 * For com.dalbenor.speccy this gives com.dalbenor.speccy.deluxe, the package the tests install
	 * to unlock.
	 */
	public String getUnlockTarget() { return activity.getPackageName() + ".deluxe"; }

	public String getUnlockName() {
		// The app's label plus " Deluxe", which gives the "Speccy Deluxe" seen in the tests'
		// messages.
		return activity.getApplicationInfo().loadLabel(activity.getPackageManager()) + " Deluxe";
	}

	// Shows msg, if any, and opens the store page of the target package
	public void openMarket(String target, String msg) {
		// A null msg shows no toast; the upgrade dialog passes null because its message is already
		// on screen.
		if(msg != null) Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + target)));
		} catch(ActivityNotFoundException ex) {
			logEvent("No store for " + target);
		}
	}

	public void showUpgradeDialog(final String target, String msg) {
		new AlertDialog.Builder(activity).setMessage(msg)
			.setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { openMarket(target, null); }
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}

	public void logEvent(String text) { Log.i("emulib", text); }

	// Called on the UI thread, where Android allows no network access: the check runs on a thread of its own
	public boolean isReachable(final String url) {
		FutureTask<Boolean> check = new FutureTask<Boolean>(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
				conn.setConnectTimeout(3000);
				conn.setReadTimeout(3000);
				// Any HTTP status, even an error page, counts as reachable; a failed connect, or a
				// connect or read taking over 3 s, throws instead. finally closes the connection
				// either way.
				try { return conn.getResponseCode() > 0; } finally { conn.disconnect(); }
			}
		});
		new Thread(check).start();
		try {
			// A timeout, an interruption, or an exception thrown by the check all end here as
			// false. The two 3 s timeouts together can outlast the 5 s wait, and then the answer
			// is false too.
			return check.get(5, TimeUnit.SECONDS);
		} catch(Exception ex) {
			return false;
		}
	}
}
