/*
 * Runs SAF under Robolectric. SAF gets storage access in one of two ways: a folder chosen in the
 * document-tree picker and kept as a persisted grant, or the all-files permission granted in
 * system settings. A folder request returns a kept tree at once; with none kept it returns null
 * after starting the picker, and completeFolderRequest takes the picker's result. The prompt first
 * offers all files when that permission is declared but not granted. Request codes 115850991
 * (picker) and 107396847 (settings) tell the two results apart.
 */
package com.dalbenor.emulib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.DocumentsContract;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SAFTest
{
	/**
	 * ROOT is where the picker is asked to start; TREE is the tree a picker result hands back.
	 */
	private static final Uri ROOT = Uri.parse("content://com.android.externalstorage.documents/root/primary");
	private static final Uri TREE = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3A");
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final ShadowActivity shadow = shadowOf(activity);
	private final SAF saf = new SAF(activity);

	@Before
	public void storage() {
		ShadowEnvironment.addExternalDir("sdcard");
	}

	private void allFilesAccess(boolean granted) {
		// All-files access is an app op, so it is set per uid and package; MODE_IGNORED stands for
		// refused.
		shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
			Process.myUid(), activity.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
	}

	private void declared(String... permissions) {
		// Rewrites the requested permissions of the app's package info, which the declared checks
		// below read.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).requestedPermissions = permissions;
	}

	private void assertPickerOpened() {
		ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
		assertEquals(115850991, picker.requestCode);
	}

	private static Intent picked(Uri tree) {
		// Imitates a picker result: the chosen tree plus read and write grant flags.
		return new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	}

	@Test
	public void grantedFolderIsKeptAndReturnedWithoutAsking() {
		// No grant yet, so null comes back and the picker opens with ROOT as its initial location.
		assertNull(saf.requestFolderAccess(ROOT));
		ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
		assertEquals(ROOT, picker.intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));

		// The picker's own code with OK persists TREE and returns it; a new SAF then finds it
		// without starting anything.
		assertEquals(TREE, saf.completeFolderRequest(picker.requestCode, Activity.RESULT_OK, picked(TREE)));
		assertEquals(TREE, new SAF(activity).requestFolderAccess(ROOT));
		assertNull(shadow.getNextStartedActivityForResult());
		assertTrue(saf.getFile(Uri.parse(TREE + "/document/primary%3AGames")).canRead());
		assertFalse(saf.getFile(Uri.parse(TREE + "Other")).canRead());
	}

	@Test
	public void otherOrCancelledResultsGrantNothing() {
		// Each call fails one condition: the settings request code, a cancelled result, or no
		// data. None persists a grant, so the next request still opens the picker.
		assertNull(saf.completeFolderRequest(107396847, Activity.RESULT_OK, picked(TREE)));
		assertNull(saf.completeFolderRequest(115850991, Activity.RESULT_CANCELED, picked(TREE)));
		assertNull(saf.completeFolderRequest(115850991, Activity.RESULT_OK, null));
		assertTrue(activity.getContentResolver().getPersistedUriPermissions().isEmpty());
		assertNull(saf.requestFolderAccess(ROOT));
		assertPickerOpened();
	}

	@Test
	public void allFilesAccessIsAskedForOnlyWhenMissing() {
		// The package as built counts as declared; declaring only WRITE_EXTERNAL_STORAGE, or
		// nothing, does not.
		assertTrue(saf.isStorageDeclared());
		allFilesAccess(true);
		assertTrue(saf.isStorageGranted());
		assertTrue(saf.requestAllFilesAccess());
		assertNull(shadow.getNextStartedActivityForResult());

		allFilesAccess(false);
		assertFalse(saf.isStorageGranted());
		assertFalse(saf.requestAllFilesAccess());
		// When refused, this app's all-files settings page opens with its package Uri under the
		// settings request code.
		ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.intent.getAction());
		assertEquals("package:com.dalbenor.speccy", settings.intent.getDataString());
		assertEquals(107396847, settings.requestCode);

		declared(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		assertFalse(saf.isStorageDeclared());
		declared();
		assertFalse(saf.isStorageDeclared());
	}

	@Test
	public void promptOffersAllFilesOnlyWhenDeclaredAndMissing() {
		allFilesAccess(false);
		// Declared but refused: the prompt returns null and asks which way to go; positive leads
		// to settings, negative to the picker.
		assertNull(saf.promptFolderAccess(ROOT));
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Allow access to all files, or choose one folder to use?", shadowOf(choice).getMessage().toString());
		choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted to the main looper before the started intent is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadow.getNextStartedActivityForResult().intent.getAction());

		saf.promptFolderAccess(ROOT);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertPickerOpened();

		saf.completeFolderRequest(115850991, Activity.RESULT_OK, picked(TREE));
		assertEquals(TREE, saf.promptFolderAccess(ROOT));
		allFilesAccess(true);
		ShadowAlertDialog.reset();
		// With all files granted and no kept grant for the sd root, no dialog is shown and the
		// picker opens at once; reset clears the earlier dialogs so this can be seen.
		assertNull(saf.promptFolderAccess(Uri.parse("content://com.android.externalstorage.documents/root/sd")));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertPickerOpened();
	}
}
