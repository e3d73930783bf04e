// Starts the app under Robolectric, its host here: serves the folder of pages named by -Dpages with
// the site stand-in, launches the launcher screen as a launcher would, and prints the entries it
// lists. Run by the README's start command; left out of the test suite.
package com.dalbenor.emulib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start
{
	// Runs what the screen posts to the main thread until done says so, for ten seconds at most
	public static void idleUntil(Callable<Boolean> done) throws Exception {
		for(long end = System.currentTimeMillis() + 10000; !done.call() && System.currentTimeMillis() < end; Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void start() throws Exception {
		HttpServer site = SiteServer.start(new File(System.getProperty("pages")));
		try {
			Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.dalbenor.speccy");
			Class<? extends Activity> screenClass = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
			final Activity screen = Robolectric.buildActivity(screenClass, launch).setup().get();
			idleUntil(new Callable<Boolean>() {
				public Boolean call() { return ((WorldOfSpectrum)screen).getListAdapter() != null || screen.isFinishing(); }
			});
			ListAdapter list = ((WorldOfSpectrum)screen).getListAdapter();
			System.out.println(screenClass.getSimpleName() + " lists " + (list == null ? 0 : list.getCount()) + " entries:");
			for(int i = 0; list != null && i < list.getCount(); i++) {
				ArchiveItem entry = (ArchiveItem)list.getItem(i);
				System.out.println("  " + entry.title + "  [" + entry.type + "]  " + entry.link);
			}
		} finally {
			site.stop(0);
		}
	}
}
