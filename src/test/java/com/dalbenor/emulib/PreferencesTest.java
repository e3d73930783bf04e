/*
 * Runs the settings screen Preferences under Robolectric. The tests check its five tabs and their
 * preference keys, D-pad, gamepad and home navigation, the first-run defaults and old-key
 * migration done by setInitialValues, and the big button's lock and rate actions. Each open seeds
 * the defaults first, as the app would. The preferences object is the default store EMULib
 * returns, the same one the screen and setInitialValues write, so assertions read what they
 * stored.
 */
package com.dalbenor.emulib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TabHost;

import com.bda.controller.StateEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = EMULib.getSharedPrefs(app);

	private Preferences open() {
		Preferences.setInitialValues(app);
		// setup runs create, start and resume, so the screen is fully built before a test touches
		// it.
		return Robolectric.buildActivity(Preferences.class).setup().get();
	}

	private static void press(Preferences screen, int keyCode) {
		// Calls the activity's handler directly with only a down event, without going through view
		// focus.
		screen.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	// Robolectric's TabHost keeps the tabs without starting them: each tab's intent is started here
	private String page(ShadowTabHost tabs) {
		TabHost.TabSpec spec = tabs.getCurrentTabSpec();
		Intent content = shadowOf(spec).getContentAsIntent();
		// Builds the tab's PreferenceTab from its intent so the page named by its Page extra is
		// inflated, then lists its top-level keys; an empty page gives just its label, as
		// "Audio:".
		PreferenceScreen page = Robolectric.buildActivity(PreferenceTab.class, content).setup().get().getPreferenceScreen();
		StringBuilder text = new StringBuilder(shadowOf(spec).getIndicatorLabel()).append(':');
		for(int i = 0; i < page.getPreferenceCount(); i++) text.append(' ').append(page.getPreference(i).getKey());
		return text.toString();
	}

	@Test
	public void showsFiveTabsOfPreferencesThatTheDpadMovesBetween() {
		Preferences screen = open();
		TabHost tabHost = screen.findViewById(R.id.tabHost);
		ShadowTabHost tabs = shadowOf(tabHost);
		StringBuilder pages = new StringBuilder(page(tabs));
		// Four right presses from the first tab visit the other four tabs in order.
		for(int i = 1; i < 5; i++) {
			press(screen, KeyEvent.KEYCODE_DPAD_RIGHT);
			pages.append(" | ").append(page(tabs));
		}
		assertEquals("General: NeedToolBar | Emulation: CfgSaveState | Video: CfgGLES CfgSoftening AddOverscan | Audio:"
			+ " | Input: CfgHardKey_MEDIA_RECORD CfgHardKey_MEDIA_PLAY CfgHardKey_MEDIA_FAST_FORWARD CfgHardKey_MEDIA_REWIND", pages.toString());
		press(screen, KeyEvent.KEYCODE_DPAD_LEFT);
		// Left from the last tab, Input, goes back to Audio; the tags are lower-case, unlike the
		// labels.
		assertEquals("audio", tabHost.getCurrentTabTag());
		// The action bar's home item closes the screen.
		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void setInitialValuesSeedsOnceAndMigratesOldKeys() {
		Preferences.setInitialValues(app);
		// On an empty store every default is written; TryingGLES appears only here, and not after
		// the second call, where CfgGLES was already set.
		assertEquals("{AddOverscan=true, CfgGLES=true, CfgHardKey_MEDIA_FAST_FORWARD=ffwd, CfgHardKey_MEDIA_PLAY=restore, "
			+ "CfgHardKey_MEDIA_RECORD=freeze, CfgHardKey_MEDIA_REWIND=replay, CfgSaveState=onexit, CfgSoftening=none, "
			+ "NeedToolBar=true, TryingGLES=true}", new java.util.TreeMap<String,Object>(prefs.getAll()).toString());

		// Old keys: CfgSOFTEN true becomes CfgSoftening=soften; CfgPLAYRECORD true becomes
		// RECORD=freeze and PLAY=restore; CfgFFWDREWIND true becomes FAST_FORWARD=ffwd and
		// REWIND=replay; the three old keys are removed. CfgMakeSTA stays, and values already set
		// (NeedToolBar, CfgGLES, CfgSaveState=never) are kept.
		prefs.edit().clear().putBoolean("NeedToolBar", false).putBoolean("CfgGLES", false).putBoolean("CfgSOFTEN", true)
			.putBoolean("CfgMakeSTA", true).putString("CfgSaveState", "never").putBoolean("CfgPLAYRECORD", true).putBoolean("CfgFFWDREWIND", true).commit();
		Preferences.setInitialValues(app);
		assertEquals("{AddOverscan=true, CfgGLES=false, CfgHardKey_MEDIA_FAST_FORWARD=ffwd, CfgHardKey_MEDIA_PLAY=restore, CfgHardKey_MEDIA_RECORD=freeze, "
			+ "CfgHardKey_MEDIA_REWIND=replay, CfgMakeSTA=true, CfgSaveState=never, CfgSoftening=soften, NeedToolBar=false}",
			new java.util.TreeMap<String,Object>(prefs.getAll()).toString());

		// With the old flags false, CfgMakeSTA=false gives CfgSaveState=never instead of the fresh
		// default onexit, and the media keys get none.
		prefs.edit().clear().putBoolean("CfgMakeSTA", false).putBoolean("CfgPLAYRECORD", false).putBoolean("CfgFFWDREWIND", false).commit();
		Preferences.setInitialValues(app);
		assertEquals("never none none", prefs.getString("CfgSaveState", null) + " " + prefs.getString("CfgHardKey_MEDIA_PLAY", null)
			+ " " + prefs.getString("CfgHardKey_MEDIA_REWIND", null));
	}

	@Test
	public void bigButtonLeadsToTheUnlockWhileLockedAndRatesOnceUnlocked() {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
		Preferences screen = open();
		FAButton button = screen.findViewById(R.id.BigButton);
		// While locked, the lock icon shows; a click keeps the button, does not set
		// RateButtonUsed, toasts and opens the deluxe store page.
		assertEquals(R.drawable.ic_lock_white_24dp, shadowOf(button.getDrawable()).getCreatedFromResId());
		button.performClick();
		assertEquals(View.VISIBLE, button.getVisibility());
		assertFalse(prefs.contains("RateButtonUsed"));
		assertEquals("Get Speccy Deluxe to unlock all features.", ShadowToast.getTextOfLatestToast());
		assertEquals("market://details?id=com.dalbenor.speccy.deluxe", shadowOf(screen).getNextStartedActivity().getDataString());

		PackageInfo deluxe = new PackageInfo();
		deluxe.packageName = "com.dalbenor.speccy.deluxe";
		// Installing the deluxe package makes the lock check pass on the next open.
		shadowOf(app.getPackageManager()).installPackage(deluxe);
		screen = open();
		button = screen.findViewById(R.id.BigButton);
		assertEquals(R.drawable.ic_grade_white_24dp, shadowOf(button.getDrawable()).getCreatedFromResId());
		button.performClick();
		// Once unlocked, the button rates the app: it hides itself, sets RateButtonUsed and opens
		// this app's own store page.
		assertEquals(View.GONE, button.getVisibility());
		assertTrue(prefs.getBoolean("RateButtonUsed", false));
		assertEquals("Thank you! Please rate this app.", ShadowToast.getTextOfLatestToast());
		assertEquals("market://details?id=com.dalbenor.speccy", shadowOf(screen).getNextStartedActivity().getDataString());
		// A fresh screen reads RateButtonUsed and starts with the button hidden.
		assertEquals(View.GONE, open().findViewById(R.id.BigButton).getVisibility());
	}

	@Test
	public void gamepadShowsItsConnectionOnceConnectedAndMovesBetweenTabs() {
		Preferences screen = open();
		// A disconnect with no connect before it shows no toast; only changes after a connect are
		// announced.
		screen.onStateEvent(new StateEvent(StateEvent.STATE_CONNECTION, StateEvent.ACTION_DISCONNECTED));
		assertEquals(0, ShadowToast.shownToastCount());
		screen.onStateEvent(new StateEvent(StateEvent.STATE_CONNECTION, StateEvent.ACTION_CONNECTED));
		assertEquals("Gamepad connected", ShadowToast.getTextOfLatestToast());
		screen.onStateEvent(new StateEvent(StateEvent.STATE_CONNECTION, StateEvent.ACTION_DISCONNECTED));
		assertEquals("Gamepad disconnected", ShadowToast.getTextOfLatestToast());

		// A gamepad key event moves tabs like the D-pad: right from General goes to Emulation.
		screen.onKeyEvent(new com.bda.controller.KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals("emulation", ((TabHost)screen.findViewById(R.id.tabHost)).getCurrentTabTag());
	}
}
