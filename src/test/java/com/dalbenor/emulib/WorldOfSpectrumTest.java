/*
 * Runs the WorldOfSpectrum archive browser end to end under Robolectric, against a local HTTP
 * server that serves pages from a temporary folder, plus a fake FTP server for ftp links. Each
 * test writes the pages it needs, opens the screen and clicks list rows, and settle waits until
 * the latest dialog is gone. The tests cover folder and program listing, a program's rows and
 * screenshot, and unzipping a download into speccyDir and running it. They also cover back and up
 * navigation, the deluxe lock on running, handing a download back as the result, and an empty top
 * page.
 */
package com.dalbenor.emulib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WorldOfSpectrumTest
{
	/**
	 * Site root: a file's path under it is its URL path, query included.
	 */
	@Rule public TemporaryFolder pages = new TemporaryFolder();
	private HttpServer site;
	private WorldOfSpectrum screen;

	@Before
	public void startSite() throws Exception {
		// Only the parent is made here; speccyDir itself is made later, and that mkdir needs the
		// parent.
		new File(WorldOfSpectrum.speccyDir).getParentFile().mkdirs();
		// The list built from this page shows Games as a folder and Top with year 1982; B is not
		// listed.
		page("archive.html", "<A HREF=\"games/a.html\">Games</A> <A HREF=\"b.html\">B</A> <A HREF=\"/infoseekid.cgi?id=3\">Top</A> 1982");
		// Here B is listed as a folder and Utilities is not; Zoom's year 1984 is still found past
		// the closing tags between them.
		page("games/a.html", "<A HREF=\"utils/x.html\">Utilities</A> <A HREF=\"b.html\">B</A>\n"
			+ "<A HREF=\"/infoseekid.cgi?id=7\">Ant Attack</A>\t1983\n"
			+ "<A HREF=\"/infoseekid.cgi?id=8\">Zoom</A></FONT><TD ALIGN=\"right\"><FONT SIZE=\"2\">1984");
		page("games/b.html", "<A HREF=\"c.html\">C</A> <A HREF=\"/infoseekid.cgi?id=9\">Bear</A> 1985");
		site = SiteServer.start(pages.getRoot());
	}

	@After
	public void stopSite() { site.stop(0); }

	private void page(String name, String text) throws Exception { page(name, text.getBytes("UTF-8")); }

	private void page(String name, byte[] data) throws Exception {
		File file = new File(pages.getRoot(), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
	}

	/**
	 * A zip with one entry holding the bytes "PROGRAM", so the test can see which file was
	 * unpacked.
	 */
	private static byte[] zip(String entry) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		zip.putNextEntry(new ZipEntry(entry));
		zip.write("PROGRAM".getBytes("UTF-8"));
		zip.close();
		return out.toByteArray();
	}

	private static void unlock() {
		PackageInfo deluxe = new PackageInfo();
		deluxe.packageName = "com.dalbenor.speccy.deluxe";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(deluxe);
	}

	private void open(String action) throws Exception {
		screen = Robolectric.buildActivity(WorldOfSpectrum.class, new Intent(action)).setup().get();
		settle();
	}

	// Waits until the screen's download is over and what it posts has run
	private static void settle() throws Exception {
		Start.idleUntil(new Callable<Boolean>() {
			public Boolean call() { return !ShadowDialog.getLatestDialog().isShowing(); }
		});
	}

	private void click(int position) throws Exception {
		// No view is passed; the position doubles as the row id.
		screen.getListView().performItemClick(null, position, position);
		settle();
	}

	private String titles() {
		StringBuilder titles = new StringBuilder();
		for(ArchiveItem item : WorldOfSpectrum.currentItems) titles.append(item.title).append(':').append(item.type).append(' ');
		return titles.toString().trim();
	}

	private ArrayList<Pair<String,String>> program(int position, String id, String rows) throws Exception {
		// The file is named after the query, so the link /infoseekid.cgi?id=N on a list page
		// reaches it.
		page("infoseekid.cgi?id=" + id, rows);
		click(position);
		return WorldOfSpectrum.currentItems.get(position).items;
	}

	@Test
	public void browsesAndRunsAProgram() throws Exception {
		unlock();
		// The entry sits in a folder and ends in upper-case .TAP, yet the run yields
		// AntAttack.tap, the zip's name without .zip.
		page("pub/sinclair/games/a/AntAttack.tap.zip", zip("ANT/AntAttack.TAP"));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 4x3 image; the loaded screenshot is later expected to be 12 pixels wide.
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
		page("pub/sinclair/screens/a.png", png.toByteArray());
		// Leftovers named after the program, which running it must delete.
		File stale = new File(WorldOfSpectrum.speccyDir, "AntAttack.sta"), shot = new File(WorldOfSpectrum.speccyDir, "AntAttack.tap.png");
		open(Intent.ACTION_MAIN);
		assertEquals("Games:FOLDER Top:1982", titles());
		click(0);
		assertEquals("B:FOLDER Ant Attack:1983 Zoom:1984", titles());
		ArrayList<Pair<String,String>> rows = program(1, "7",
			"<FONT FACE=\"Arial\" COLOR=\"#000\">Publisher</FONT><TD WIDTH=\"70%\"><FONT FACE=\"Arial\"><A HREF=\"x\">Quicksilva</A> </FONT>\n"
			+ "<IMG SRC=\"/pub/sinclair/screens/a.png\">\n"
			+ "<A HREF=\"/pub/sinclair/games/a/AntAttack.tap.zip\" TITLE=\"x\">AntAttack.tap.zip</A>");
		// Rows come as SOFTWARE with the title, SCREENSHOT, and RUN with the type taken from the
		// link, the last two made absolute with siteUrl, followed by the page's labelled fields
		// such as Publisher.
		assertEquals("[Pair{SOFTWARE Ant Attack}, Pair{SCREENSHOT " + WorldOfSpectrum.siteUrl + "pub/sinclair/screens/a.png}, "
			+ "Pair{RUN TAP " + WorldOfSpectrum.siteUrl + "pub/sinclair/games/a/AntAttack.tap.zip}, Pair{Publisher Quicksilva}]", rows.toString());

		final ArchiveItem game = WorldOfSpectrum.currentItems.get(1);
		// Asking for row 1 starts its screenshot load; at once reusing that view for row 2 checks
		// that the late image does not land in the reused row.
		View row = screen.getListAdapter().getView(1, null, screen.getListView());
		screen.getListAdapter().getView(2, row, screen.getListView()); // the row is reused before the screenshot is in
		Start.idleUntil(new Callable<Boolean>() {
			public Boolean call() { return game.screenshots.get(1) != null; }
		});
		// The image is stored under its list position in the item's map.
		assertEquals(12, game.screenshots.get(1).getBitmap().getWidth());
		Thread.sleep(100);
		// Gives the loader's post time to arrive and runs it; the reused row must still show the
		// dotted placeholder.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.dotted, shadowOf(((ImageView)row.findViewById(R.id.ImageView01)).getDrawable()).getCreatedFromResId());

		new File(WorldOfSpectrum.speccyDir).mkdir();
		stale.createNewFile();
		shot.createNewFile();
		// Position 2 is the RUN row.
		click(2);
		Intent run = shadowOf(screen).getNextStartedActivity();
		assertEquals("com.dalbenor.emulib.MainActivity", run.getComponent().getClassName());
		assertEquals(new File(WorldOfSpectrum.speccyDir, "AntAttack.tap").getPath(), run.getData().getPath());
		assertEquals("PROGRAM", new String(Files.readAllBytes(new File(run.getData().getPath()).toPath()), "UTF-8"));
		// Both leftovers are gone, and the downloaded zip is not kept.
		assertFalse(stale.exists() || shot.exists());
		assertFalse(new File(WorldOfSpectrum.speccyDir, "AntAttack.tap.zip").exists());
		// Opened as MAIN, the screen stays open and starts MainActivity on the unpacked file.
		assertFalse(screen.isFinishing());
	}

	@Test
	public void backAndUpGoOneLevelBack() throws Exception {
		open(Intent.ACTION_MAIN);
		click(0);
		// The second click is B, which leads to games/b.html.
		click(0);
		assertEquals("Bear:1985", titles()); // below the letter pages only programs are read
		// Opens Bear, whose page is empty.
		program(0, "9", "");
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The first back leaves the program's rows, and the list shows the items again.
		assertSame(WorldOfSpectrum.currentItems.get(0), screen.getListAdapter().getItem(0));
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("B:FOLDER Ant Attack:1983 Zoom:1984", titles());
		// Home goes up one level, like back.
		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals("Games:FOLDER Top:1982", titles());
		assertFalse(screen.isFinishing());
		// Back at the top level closes the screen.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void runNeedsDeluxeAndAMatchingFile() throws Exception {
		page("pub/sinclair/games/t/Top.tzx.zip", zip("README.TXT"));
		open(Intent.ACTION_MAIN);
		// Top is position 1 at the top level; its absolute http link is used as it stands.
		program(1, "3", "<A HREF=\"http://localhost:" + site.getAddress().getPort() + "/pub/sinclair/games/t/Top.tzx.zip\">Top.tzx.zip</A>");
		// Locked: a run click shows the upgrade dialog without downloading, so there is no settle.
		screen.getListView().performItemClick(null, 1, 1);
		AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("This feature needs Speccy Deluxe.", shadowOf(upgrade).getMessage().toString());
		upgrade.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=com.dalbenor.speccy.deluxe", shadowOf(screen).getNextStartedActivity().getDataString());

		unlock();
		click(1);
		// The zip holds only README.TXT, nothing matching .tzx: nothing runs, no file is left and
		// the screen stays open.
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertFalse(screen.isFinishing());
		assertFalse(new File(WorldOfSpectrum.speccyDir, "Top.tzx").exists());
		assertFalse(new File(WorldOfSpectrum.speccyDir, "Top.tzx.zip").exists());
	}

	@Test
	public void ftpDownloadIsTheResultWhenNotLaunchedAsMain() throws Exception {
		unlock();
		FakeFtpServer ftp = new FakeFtpServer();
		// Port 21, because the ftp link names no port.
		ftp.setServerControlPort(21);
		ftp.addUserAccount(new UserAccount("anonymous", "anonymous@", "/"));
		UnixFakeFileSystem files = new UnixFakeFileSystem();
		FileEntry zip = new FileEntry("/pub/sinclair/games/z/Zoom.z80.zip");
		zip.setContents(zip("zoom.z80"));
		files.add(zip);
		ftp.setFileSystem(files);
		ftp.start();
		try {
			open(null); // started for its result by an intent with no action
			// Games leads to games/a.html, where Zoom is position 2.
			click(0);
			// An ftp link is kept as its own absolute URL, with type Z80 from the file name.
			assertEquals("[Pair{SOFTWARE Zoom}, Pair{RUN Z80 ftp://localhost/pub/sinclair/games/z/Zoom.z80.zip}]",
				program(2, "8", "<A HREF=\"ftp://localhost/pub/sinclair/games/z/Zoom.z80.zip\">Zoom</A>").toString());
			click(1);
		} finally {
			ftp.stop();
		}
		// Not opened as MAIN: the unpacked Zoom.z80 is handed back as the result and the screen
		// closes without starting MainActivity.
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(new File(WorldOfSpectrum.speccyDir, "Zoom.z80").getPath(), shadowOf(screen).getResultIntent().getData().getPath());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void aCategoryPageWithNothingClosesOnlyWhenTheSiteAnswers() throws Exception {
		// The top page's only link is a folder that is not listed, so no entries are found.
		page("archive.html", "<A HREF=\"b.html\">B</A>");
		open(Intent.ACTION_MAIN);
		assertTrue(screen.isFinishing());
		assertEquals("Unable to parse WorldOfSpectrum website, going there directly...", ShadowToast.getTextOfLatestToast());

		// With the site down the empty result does not close the screen, and no adapter is set.
		site.stop(0);
		open(Intent.ACTION_MAIN);
		assertFalse(screen.isFinishing());
		assertNull(screen.getListAdapter());
		// Restarted so that stopSite has a server to stop.
		site = SiteServer.start(pages.getRoot());
	}
}
