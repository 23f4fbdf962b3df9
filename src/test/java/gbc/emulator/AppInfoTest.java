/*
 * Checks the app facts and launches that JSConnect offers: versions, app key, installed-app
 * checks, opening apps and the store page.
 */
package gbc.emulator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

public class AppInfoTest extends AppHarness {
	@Test
	public void versionsAndKeyComeFromThePackage() {
		assertEquals("1", JSConnect.getVersionShort());
		assertEquals("1.0", JSConnect.getBuildVersion());
		assertEquals(gbc.getPackageName(), JSConnect.getAppKey());
	}

	@Test
	public void installedAppsAreFoundAndOpened() {
		assertEquals(1, JSConnect.checkAppExist(gbc.getPackageName()));
		assertEquals(0, JSConnect.checkAppExist("no.such.app"));
		// An app that is not installed starts nothing, so the only started activity is this
		// package's own launch of GBC.
		JSConnect.openApp("no.such.app");
		JSConnect.openApp(gbc.getPackageName());
		Intent launch = shadowOf(gbc).getNextStartedActivity();
		assertEquals(GBC.class.getName(), launch.getComponent().getClassName());
		assertEquals(null, shadowOf(gbc).getNextStartedActivity());
	}

	@Test
	public void openInStoreShowsThisAppsStorePage() {
		JSConnect.openInStore();
		// The store page is opened with a market URI carrying this package's id.
		assertEquals("market://details?id=" + gbc.getPackageName(), shadowOf(gbc).getNextStartedActivity().getDataString());
	}
}
