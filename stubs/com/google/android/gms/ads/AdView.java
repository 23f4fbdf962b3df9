// Stand-in for the Google Mobile Ads SDK, which cannot be had here: no ad server is asked. A load
// fails with code 1 while no unit id is set, else it succeeds on the main thread and the banner
// shows as a plain solid bar with the word "Ad".
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private AdListener listener = new AdListener() {
	};
	private String unitId;
	private boolean loading;

	public AdView(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
	}

	public void setAdSize(AdSize size) {
		float density = getResources().getDisplayMetrics().density;
		setMinWidth((int) (size.width * density));
		setMinHeight((int) (size.height * density));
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

	public void loadAd(AdRequest request) {
		loading = true;
		handler.post(new Runnable() {
			public void run() {
				loading = false;
				if (unitId == null) {
					listener.onAdFailedToLoad(1);
					return;
				}
				setBackgroundColor(Color.rgb(255, 193, 7));
				setTextColor(Color.BLACK);
				setText("Ad");
				listener.onAdLoaded();
			}
		});
	}
}
