/*
 * Classifies the device as a tablet when its configured screen size class is large or extra large.
 */
package com.welnetra.emulator;

import android.content.Context;
import android.content.res.Configuration;

public class EmuEnvironment
{
	public static boolean isTablet(Context ctx)
	{
		int screen_layout = ctx.getResources().getConfiguration().screenLayout;
		// Masking keeps only the size bits of screenLayout.
		switch(screen_layout & Configuration.SCREENLAYOUT_SIZE_MASK)
		{
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				return true;
			default:
				return false;
		}
	}
}
