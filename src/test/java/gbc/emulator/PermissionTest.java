/*
 * Covers the two paths after storage permission is denied; the harness flag allowStorage decides
 * whether a request is granted. With a rationale, a dialog offers to ask again. Without one, the
 * first request does nothing visible, and a second opens the app's settings page and leaves the
 * callback unrun.
 */
package gbc.emulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PermissionTest extends AppHarness {
	private Intent appSettings() {
		// Drains the started activities until an app-details settings intent turns up; any intents
		// before it are discarded.
		for (Intent i; (i = shadowOf(gbc).getNextStartedActivity()) != null;)
			if (Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(i.getAction()))
				return i;
		return null;
	}

	@Test
	public void deniedWithRationaleShowsDialogThatAsksAgain() throws Exception {
		allowStorage = false;
		shadowOf(gbc.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		JSConnect.requestPermission("cb");
		settle(50);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Permission is allowed before the click, so the request made again from the dialog
		// succeeds and runs cb once.
		allowStorage = true;
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(50);
		assertEquals(Collections.singletonList("cb();"), scripts());
	}

	@Test
	public void deniedWithoutRationaleRetriesOnceThenOpensAppSettings() throws Exception {
		allowStorage = false;
		JSConnect.requestPermission("cb");
		settle(50);
		assertNull(ShadowAlertDialog.getLatestDialog());
		assertNull(appSettings());
		JSConnect.requestPermission("cb");
		settle(50);
		assertEquals("package:" + gbc.getPackageName(), appSettings().getDataString());
		assertTrue(PermisionUtil.isWaitingStoragePermission);
		assertTrue(scripts().isEmpty());
	}
}
