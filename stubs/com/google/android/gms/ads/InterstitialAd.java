// Stand-in for the Google Mobile Ads SDK, which cannot be had here: no ad server is asked. A load
// fails with code 1 while no unit id is set, else it succeeds on the main thread; the shown page
// closes at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private AdListener listener = new AdListener() {
	};
	private String unitId;
	private boolean loading;
	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String id) {
		unitId = id;
	}

	public void setAdListener(AdListener adListener) {
		listener = adListener;
	}

	public boolean isLoading() {
		return loading;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void loadAd(AdRequest request) {
		loading = true;
		handler.post(new Runnable() {
			public void run() {
				loading = false;
				loaded = unitId != null;
				if (loaded)
					listener.onAdLoaded();
				else
					listener.onAdFailedToLoad(1);
			}
		});
	}

	public void show() {
		if (!loaded)
			return;
		loaded = false;
		handler.post(new Runnable() {
			public void run() {
				listener.onAdClosed();
			}
		});
	}
}
