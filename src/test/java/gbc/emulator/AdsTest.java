/*
 * Checks the banner and interstitial ads driven by JSConnect calls, using the AdView in the
 * activity's content view and the evaluated scripts and log lines.
 */
package gbc.emulator;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AdsTest extends AppHarness {
	/**
	 * Returns the first AdView among the content view's direct children, or fails the test.
	 */
	private AdView banner() {
		ViewGroup content = gbc.findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++)
			if (content.getChildAt(i) instanceof AdView)
				return (AdView) content.getChildAt(i);
		throw new AssertionError("no banner");
	}

	@Test
	public void bannerShowsOnceLoadedStaysInRecreatedActivityAndHides() throws Exception {
		JSConnect.setKeyBanner("");
		JSConnect.visibleAds("1", true);
		settle(20);
		assertEquals("Ad", banner().getText().toString());
		assertEquals(View.VISIBLE, banner().getVisibility());
		// After recreation the new activity again has the loaded banner showing.
		gbc = controller.recreate().get();
		settle(20);
		assertEquals("Ad", banner().getText().toString());
		assertEquals(View.VISIBLE, banner().getVisibility());
		JSConnect.visibleAds("1", false);
		settle(20);
		// Hiding leaves the banner INVISIBLE, not removed, so banner() still finds it.
		assertEquals(View.INVISIBLE, banner().getVisibility());
	}

	@Test
	public void interstitialLoadsOnFirstAskAndShowsOnSecond() throws Exception {
		JSConnect.setKeyPage("");
		JSConnect.visibleAds("2", true);
		settle(20);
		// The first call only loads; this second one shows the page, and after it closes another
		// load follows, as the script list records.
		JSConnect.visibleAds("2", true);
		settle(20);
		assertEquals(Arrays.asList("AndroidConnect.onAdPageState(\"0\");", "AndroidConnect.onAdPageLoaded();",
				"AndroidConnect.onAdPageState(\"1\");", "AndroidConnect.onAdPageClosed();", "AndroidConnect.onAdPageLoaded();"), scripts());
	}

	@Test
	public void bannerWithoutUnitIdRetriesThreeTimesThenStops() throws Exception {
		// No banner unit id is set before asking, unlike the first test.
		JSConnect.visibleAds("1", true);
		settle(50);
		List<String> loads = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(GBC.TAG_GAME))
			if (item.msg.startsWith("Load Banner"))
				loads.add(item.msg);
		// Five load attempts are logged in this order, and the banner is left with no text.
		assertEquals(Arrays.asList("Load Banner : 0|false", "Load Banner : 3|true", "Load Banner : 2|false",
				"Load Banner : 1|false", "Load Banner : 0|false"), loads);
		assertEquals("", banner().getText().toString());
	}
}
