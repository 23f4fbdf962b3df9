package gbc.emulator;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts GBC as Android launches it, with the app's singletons cleared first, since Robolectric
 * keeps the app's static fields from one test to the next, and destroys it afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
	protected ActivityController<GBC> controller;
	protected GBC gbc;
	private PermissionsRequest answered;
	/** Whether a storage prompt is answered as a user who allows. */
	protected boolean allowStorage = true;

	@Before
	public void startApp() throws Exception {
		for (String singleton : new String[] { "gbc.emulator.Ads", "com.billing.NESBilling", "com.valranex.download.DownloadMgr" }) {
			for (java.lang.reflect.Field f : Class.forName(singleton).getDeclaredFields())
				if (f.getName().equals("_inst")) {
					f.setAccessible(true);
					f.set(null, null);
				}
		}
		PermisionUtil.nTimeRequest = 1;
		PermisionUtil.callbackJS = "";
		controller = Robolectric.buildActivity(GBC.class).setup();
		controller.windowFocusChanged(true);
		gbc = controller.get();
	}

	@After
	public void stopApp() {
		if (!gbc.isDestroyed())
			controller.pause().stop().destroy();
	}

	/** Answers a pending storage prompt, runs posted work and waits for background work. */
	protected void settle(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			PermissionsRequest request = shadowOf(gbc).getLastRequestedPermission();
			if (request != null && request != answered) {
				answered = request;
				int[] results = new int[request.requestedPermissions.length];
				if (allowStorage)
					shadowOf(gbc.getApplication()).grantPermissions(request.requestedPermissions);
				else
					java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
				gbc.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
			}
			shadowOf(Looper.getMainLooper()).idle();
		} while (System.currentTimeMillis() < end);
	}

	/** The scripts evaluated so far. */
	protected static List<String> scripts() {
		List<String> out = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG))
			out.add(item.msg);
		return out;
	}

	/** Settles until a script starting with prefix is evaluated, or ten seconds pass. */
	protected String awaitScript(String prefix) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			for (String s : scripts())
				if (s.startsWith(prefix))
					return s;
			settle(50);
		}
		return null;
	}
}
