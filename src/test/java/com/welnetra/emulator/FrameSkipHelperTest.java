/*
 * Checks that FrameSkipHelper in automatic mode skips more frames when frames are slow and draws
 * every frame once they are fast.
 */
package com.welnetra.emulator;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FrameSkipHelperTest {
	/** Runs frames of the given cost and answers how many of the last eight were drawn. */
	private static int drawnOfEight(FrameSkipHelper helper, int frames, long cost) {
		int drawn = 0;
		for (int i = 0; i < frames; i++) {
			helper.notifyStartFrame();
			// Only the last eight frames are counted, so the earlier frames let the skip level
			// settle.
			if (helper.shouldDrawFrame() && i >= frames - 8)
				drawn++;
			helper.sleep(cost);
			helper.notifyEndFrame();
		}
		return drawn;
	}

	@Test
	public void automaticSkipRisesToThreeAndFallsToNone() {
		EmuAudio audio = new EmuAudio(RuntimeEnvironment.getApplication(), false);
		audio.setEnable(0);
		FrameSkipHelper helper = new FrameSkipHelper();
		// -1 selects the automatic mode this test covers; audio is disabled above.
		helper.init(-1, audio);
		// 30 ms frames leave 2 of the last 8 drawn; 0 ms frames after that draw all 8.
		assertEquals(2, drawnOfEight(helper, 24, 30));
		assertEquals(8, drawnOfEight(helper, 16, 0));
	}
}
