/*
 * Checks where EmuView places the 160x144 picture for each scale preference, with and without
 * smoothing, and that the EmuPreferences setDef methods keep the first value. The rectangle is
 * read from the view's private mRectDst.
 */
package com.welnetra.emulator;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmuViewTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	/** The 160x144 picture's rectangle in a view of the given size, with the chosen scale. */
	private Rect frame(String scale, boolean smoothing, int width, int height) throws Exception {
		// Committed synchronously before the view is created.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(EmuView.PREF_FRAME_SCALE, scale)
				.putBoolean(EmuView.PREF_SMOOTHING, smoothing).commit();
		EmuView view = new EmuView(ctx, new FrameLayout(ctx), new Handler());
		view.init(ctx, 1);
		view.layout(0, 0, width, height);
		view.updateRect();
		Field rect = EmuView.class.getDeclaredField("mRectDst");
		rect.setAccessible(true);
		return (Rect) rect.get(view);
	}

	@Test
	public void smoothingShrinksTheSurfaceAroundThePicture() throws Exception {
		// With smoothing the rectangle is in surface pixels: a 1000x2000 view at fit gives a
		// 160x320 surface, and (320-144)/2 = 88 is the top.
		assertEquals(new Rect(0, 88, 160, 232), frame("-1.0", true, 1000, 2000));
		// A 2400x1440 view gives a 240x144 surface; (240-160)/2 = 40.
		assertEquals(new Rect(40, 0, 200, 144), frame("-1.0", true, 2400, 1440));
		assertEquals(new Rect(0, 0, 160, 320), frame("-2.0", true, 1000, 2000));
		// Scale 2 halves the view to a 500x1000 surface: (500-160)/2 = 170 and (1000-144)/2 = 428.
		assertEquals(new Rect(170, 428, 330, 572), frame("2.0", true, 1000, 2000));
	}

	@Test
	public void withoutSmoothingThePictureIsScaledInTheView() throws Exception {
		// Fit scales the width to 1000, so the height is 1000*144/160 = 900 and the top is
		// (2000-900)/2 = 550.
		assertEquals(new Rect(0, 550, 1000, 1450), frame("-1.0", false, 1000, 2000));
		assertEquals(new Rect(0, 0, 1000, 2000), frame("-2.0", false, 1000, 2000));
		// 320x288 centred: (1000-320)/2 = 340 and (2000-288)/2 = 856.
		assertEquals(new Rect(340, 856, 660, 1144), frame("2.0", false, 1000, 2000));
		// A 3200-wide picture is centred at (1000-3200)/2 = -1100, so the rectangle may lie beyond
		// the view.
		assertEquals(new Rect(-1100, 0, 2100, 2880), frame("20.0", false, 1000, 2000));
	}

	@Test
	public void defaultsKeepChosenValues() {
		// The second setDef call for the same key leaves the first value in place.
		EmuPreferences.setDefInt(ctx, "count", 8);
		EmuPreferences.setDefInt(ctx, "count", 4);
		EmuPreferences.setDefBoolean(ctx, "on", false);
		EmuPreferences.setDefBoolean(ctx, "on", true);
		EmuPreferences.setDefFloat(ctx, "scale", -1f);
		EmuPreferences.setDefFloat(ctx, "scale", 2f);
		assertEquals(8, EmuPreferences.getInt(ctx, "count", 0));
		assertEquals(false, EmuPreferences.getBoolean(ctx, "on", true));
		assertEquals(-1f, EmuPreferences.getFloat(ctx, "scale", 0f), 0);
	}
}
