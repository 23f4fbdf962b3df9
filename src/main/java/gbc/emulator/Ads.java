/*
 * Shows an AdMob banner pinned to the top centre of the activity's content view, plus an
 * interstitial, on request from the script layer. One instance is kept and rebuilt whenever
 * GBC.instance is a new activity; the constructor creates both ad views and their listeners.
 * Failed banner loads are retried through a small countdown. Interstitial load, close and failure
 * events are reported back through JSConnect.
 */
package gbc.emulator;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import emulator.gbc.classic.games.arcade.finalrelease.one.R;

/**
 * Process-wide singleton; the first call for each GBC activity builds views through GBC.instance,
 * so it must run on the UI thread after GBC.onCreate has set that field.
 */
public class Ads {


	/**
	 * Shared instance; its AdView's context tells instance() whether it still belongs to the
	 * current activity.
	 */
	private static Ads _inst = null; 
    private AdView mAdView; 
    private boolean isBannerLoaded; 
    private InterstitialAd mInterstitial;   
    /**
     * Holds what the caller last asked for; onAdLoaded reapplies it, so a banner requested before
     * it finished loading appears once it arrives.
     */
    private boolean isBannerShow; 
    /**
     * Counts the banner attempts left; loadBanner decrements it before each request, and once it
     * drops below zero it is reset to 3 without sending a request.
     */
    private int retryBannerLoad; 
    private String mBannerId; 
    private String mPageId; 
    public static Ads instance()
    {
    	// Built again for a recreated activity, since the views belong to the old one; the unit
    	// ids and the banner request carry over.
    	if (_inst == null || _inst.mAdView.getContext() != GBC.instance)
    	{
    		Ads old = _inst; 
    		_inst = new Ads(); 
    		if (old != null)
    		{
    			if (old.mBannerId != null) _inst.setKeyBanner(old.mBannerId); 
    			if (old.mPageId != null) _inst.setKeyPage(old.mPageId); 
    			// Reapplies the old visibility request, which may start a banner load on the new
    			// view.
    			_inst.showBanner(old.isBannerShow); 
    		}
    	}
    	return _inst;
    }
    
    public Ads()
    {
    	initAdMob();
    }

    protected void initAdMob()
	{
		FrameLayout parent = (FrameLayout) GBC.instance.findViewById(android.R.id.content);

		// Create the adView
		mAdView = new AdView(GBC.instance);		
		mAdView.setAdSize(AdSize.BANNER);
		LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
			Gravity.TOP | Gravity.CENTER_HORIZONTAL);		
		mAdView.setLayoutParams(lp);

		parent.addView(mAdView);
		mAdView.bringToFront();
		
		mAdView.setAdListener(new AdListener()
		{
			public void onAdLoaded()
			{
				super.onAdLoaded();
				isBannerLoaded = true; 
				retryBannerLoad = 3; 
				showBanner(isBannerShow);
			}
			
			public void onAdFailedToLoad(int error)
			{
				// Clearing the request means a banner that loads on a later retry stays hidden
				// until showBanner(true) is called again.
				isBannerShow = false;
				loadBanner(false); 
			}
		});
		
		// At construction the counter is 0, so this call drops it to -1, resets it to 3 and sends
		// no request; the first real load comes from showBanner(true).
		loadBanner(false);  
		isBannerShow = false; 

		// Create an ad inter.
		mInterstitial = new InterstitialAd(GBC.instance);		
		
		mInterstitial.setAdListener(new AdListener() {
			public void onAdLoaded()
			{
				super.onAdLoaded();
				JSConnect.onAdPageLoaded(); 
			}
			public void onAdClosed() {
				// Requests the next interstitial as soon as one closes, so a later
				// showInterstitial can find it loaded.
				loadInterstitial();
				JSConnect.onAdPageClosed();
			}
			
			public void onAdFailedToLoad(int error)
			{
				// A failed load is reported as a close, so the script side gets the same end event
				// either way.
				JSConnect.onAdPageClosed();
			}
		});
		
	}

    /**
     * Work is posted to the UI thread because callers may be on another thread; type 1 is the
     * banner, 2 the interstitial, and any other value does nothing.
     */
    public void visibleAds(final int type, final boolean visible)
    {
    	GBC.log("visibleAds " + type + "/" + visible);  
    	GBC.instance.runOnUiThread(new Runnable() {
    	    public void run() {
    			switch(type)
    			{
    			case 1:
    				showBanner(visible);
    				break;
    			case 2:
    				showInterstitial(visible);
    				break;  
    			}
    	    }
    	});
    	
    }
    
    public void showBanner(boolean visible)
    {	    	
    	GBC.log("Show Banner : "+ visible);  
    	isBannerShow = visible; 
    	if (visible)
    	{
    		if (isBannerLoaded)     			
    			mAdView.setVisibility(View.VISIBLE);
    		else   
    			loadBanner(true);
    	}
    	else
    		mAdView.setVisibility(View.INVISIBLE); 	     	 
    }
    
    /**
     * With reset the counter goes 3, then 2 and a request; each failure calls back with reset
     * false, giving 1 and then 0 with a request each, then -1, which resets to 3 and stops, so
     * three attempts in all. A call made while a load is in progress does nothing.
     */
    public void loadBanner(boolean reset)
    {
    	if (!mAdView.isLoading())
    	{ 
    		if (reset) 
    			retryBannerLoad = 3;  
    		
    		GBC.log("Load Banner : " + retryBannerLoad + "|" + reset); 
    		retryBannerLoad --;
    		if (retryBannerLoad < 0)
    			retryBannerLoad = 3; 
    		else 
    		{  
        		isBannerLoaded = false; 
	            AdRequest adRequest = new AdRequest.Builder()
         			.build();
	    		mAdView.loadAd(adRequest);
    		}
    	}
    }
    
    public void showInterstitial(boolean visible)
    {
    	// False is ignored, so this never hides anything; when no ad is loaded yet, a load is
    	// started and the script is told that no ad opened.
    	if (visible)
    	{	 
    		if (mInterstitial.isLoaded())
    		{
        		GBC.log("Show Interstitial"); 
        		mInterstitial.show();
        		JSConnect.onAdPageState(true); 
    		}
    		else 
    		{
    			loadInterstitial(); 
    			JSConnect.onAdPageState(false); 
    		}    			 
    	}
    }
	
	public void loadInterstitial()
	{
		if (!mInterstitial.isLoading()) 
		{ 
			GBC.log("Load Interstitial");    			
			AdRequest adIRequest = new AdRequest.Builder()
	    		.build();
	    	mInterstitial.loadAd(adIRequest);  
		}
	}
	
	public void setKeyBanner(String id)
	{
		// An empty id falls back to the unit id stored in the app resources.
		if (id.equals("")) 
			id = GBC.instance.getResources().getString(R.string.ad_baner_unit_id);
		GBC.log("setKeyBanner " + id);
		mBannerId = id; 
		
		if (mAdView != null)
    		mAdView.setAdUnitId(id);
	}
	
	public void setKeyPage(String id)
	{
		// Same empty-id fallback as setKeyBanner, using the interstitial's resource id.
		if (id.equals("")) 
			id = GBC.instance.getResources().getString(R.string.ad_pager_unit_id);

		GBC.log("setKeyPage " + id);
		mPageId = id; 
		if (mInterstitial != null) 
			mInterstitial.setAdUnitId(id);
	}
}
