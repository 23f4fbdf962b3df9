/*
 * Static methods forward script requests to GBC.instance, the Ads singleton, DownloadMgr and
 * NESBilling, so most calls require the activity to have been created already. The methods named
 * on... send events back into JavaScript by evaluating an AndroidConnect call on the GL thread,
 * URL-encoding any text argument. Yes/no answers are returned as 1 or 0 integers, and version data
 * as strings.
 */
package gbc.emulator;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.util.Log;

import com.billing.NESBilling;
import com.billing.Purchase;
import com.valranex.download.DownloadMgr;

import gbc.emulator.engine.EmuEngine;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class JSConnect { 
	
		/**
		 * type must be a decimal number; anything else makes the parse throw
		 * NumberFormatException.
		 */
		public static void visibleAds(String type, boolean visible)
		{
			Ads.instance().visibleAds(Integer.parseInt(type), visible); 			
		}
		public static void openInStore()
		{
			GBC.instance.openInStore();
		}
		 
	    /**
	     * Answers the numeric versionCode as a string, or "0" if the lookup fails.
	     */
	    public static String getVersionShort()
		{
			String ret = "0";
	    	 try {
	    		 PackageInfo pInfo = GBC.instance.getPackageManager().getPackageInfo(GBC.instance.getPackageName(), 0);
	    		 ret = "" + pInfo.versionCode;
	    	 } catch (Exception e) { 	 
	    	 }
	    	 return ret;
		 }
	    /**
	     * Answers versionName, or "0.0" if the lookup fails.
	     */
	    public static String getBuildVersion()
		{
			String ret = "0.0";
	    	 try {
	    		 PackageInfo pInfo = GBC.instance.getPackageManager().getPackageInfo(GBC.instance.getPackageName(), 0);
	    		 ret = "" + pInfo.versionName;
	    	 } catch (Exception e) { 	 
	    	 }
	    	 return ret;
		 }
		
		 /**
		  * Answers the package name, or "gbc" if reading it throws.
		  */
		 public static String getAppKey()
		 {
			 String key = "gbc";
			 try {				
				key = GBC.instance.getPackageName();
			 } catch (Exception e) {
			 }
			 return key;
		 }
		 public static int checkAppExist(String packageName)
		 {
			 return GBC.instance.isPackageExisted(packageName)?1:0;
		 }
		 
		 /**
		  * Does nothing unless the package is installed; any failure to launch it, including a
		  * package with no launch intent, is ignored.
		  */
		 public static void openApp( String packageName ){
			if( checkAppExist(packageName) != 0 ){
				try {
					Intent intent = GBC.instance.getPackageManager().getLaunchIntentForPackage(packageName);
					GBC.instance.startActivity(intent);
				} catch (Exception e) {
				}
			}
		}
		 
		 public static void requestPermission(String callback)
		 {
			 PermisionUtil.requestPermissionStorage(callback);
		 }
		 /**** GAME AD**/
		 public static void setKeyBanner(String id)
		 {
			Ads.instance().setKeyBanner(id);
		 }
		 public static void setKeyPage(String id)
		 {
			Ads.instance().setKeyPage(id);
		 }
		 
		 /**
		  * items is passed to billing setup unchanged.
		  */
		 public static void openIAP(String items)
		 {
			 NESBilling.instance().initBilling(items);
		 }
		 
		 public static void purchaseItem(String productID)
		 {
			 NESBilling.instance().onPurchaseItem(productID);
		 }
		 
		 /**
		  * Rebuilds an inapp Purchase from the raw data and signature the script holds; a parse or
		  * billing error is logged rather than thrown.
		  */
		 public static void consumeItem(String data, String signature)
		 {
			 try {
	                Log.i("PlatformUtil", "consume"); 
	                Purchase purchase = new Purchase("inapp", data, signature);    
	                NESBilling.instance().onConsumeItem(purchase); 
	            } catch (Exception e) {
	                Log.i("PlatformUtils", "ConsumeJS error " + e.getMessage());
	            }
		 }
		 /**
		  * Encoded the same way as GBC.callJS, so any text survives inside the string literal.
		  */
		 public static void onResponseProductDetails(final String obj)
		 {
			GBC.instance.runOnGLThread(new Runnable(){
		    	public void run() {
		    		try {
		    			String params = URLEncoder.encode(obj,"UTF-8");
			    		String callback = "AndroidConnect.onResponseProductDetails(\"" + params + "\");"; 
			            Cocos2dxJavascriptJavaBridge.evalString(callback);
		    		} catch (UnsupportedEncodingException e) {
		    			e.printStackTrace();
		    		}
		    	}
		    });
		 }

		 public static void onPurchaseSuccess(final String obj)
		 {
			GBC.instance.runOnGLThread(new Runnable(){
		    	public void run() {
		    		try {
		    			String params = URLEncoder.encode(obj,"UTF-8");
			    		String callback = "AndroidConnect.onPurchaseSuccess(\"" + params + "\");"; 
			            Cocos2dxJavascriptJavaBridge.evalString(callback);
		    		} catch (UnsupportedEncodingException e) {
		    			e.printStackTrace();
		    		}
		    	}
		    });
		 }
		 
		/**
		 * Sends 1 or 0 as a quoted string, not as a boolean.
		 */
		public static void onAdPageState(final boolean isOpen)
		{ 
			GBC.instance.runOnGLThread(new Runnable(){
		    	public void run() {
		    		try { 
			    		String callback = "AndroidConnect.onAdPageState(\"" + ((isOpen)?1:0) + "\");"; 
			    		Cocos2dxJavascriptJavaBridge.evalString(callback);
		    		} catch (Exception e) {
		    			e.printStackTrace();
		    		}
		    	}
		    });
		}
		
		public static void onAdPageLoaded()
		{ 
			GBC.instance.runOnGLThread(new Runnable(){
		    	public void run() {
		    		try { 
			    		String callback = "AndroidConnect.onAdPageLoaded();"; 
			    		Cocos2dxJavascriptJavaBridge.evalString(callback);
		    		} catch (Exception e) {
		    			e.printStackTrace();
		    		}
		    	}
		    });
		}
		
		public static void onAdPageClosed()
		{ 
			GBC.instance.runOnGLThread(new Runnable(){
		    	public void run() {
		    		try { 
			    		String callback = "AndroidConnect.onAdPageClosed();"; 
			    		Cocos2dxJavascriptJavaBridge.evalString(callback);
		    		} catch (Exception e) {
		    			e.printStackTrace();
		    		}
		    	}
		    });
		}
		
		public static void setDownloaderCallback(String startCB, String progressCB, String successCB, String failCB)
		{			 
			DownloadMgr.instance().setCallback(startCB, progressCB, successCB, failCB); 
		}
		
		/**
		 * Only 1 pauses; any other value resumes.
		 */
		public static void pauseGame(int pause)
		{
			GBC.instance.doPauseEmulator(pause);
		}
		
		/**
		 * Goes through DownloadMgr with the game's id and url, not straight to GBC.
		 */
		public static void openGame(String id, String url)
		{
			DownloadMgr.instance().openGame( id, url);
		}
		public static void closeGame()
		{
			GBC.instance.closeGame(); 
		}
		
		public static void resetGame(String id, String url)
		{
			GBC.instance.resetGame(id, url); 
		}
		
		public static void saveGame(String id, String slot)
		{			
			GBC.instance.saveGame(id, slot); 		
		}
				
		public static void loadGame(String id, String slot)
		{
			GBC.instance.loadGame(id, slot);
			
		}
		
		public static void deleteSlot(String id, String slot)
		{
			GBC.instance.deleteSlot(id, slot); 
		}
		
		public static void enableSound(int value)
		{
			GBC.instance.enableSound(value); 			
		}
		
		/**
		 * The status becomes the held key mask until the next call.
		 */
		public static void gamePadPress(int status)
		{
			GBC.instance.emulatorAction(status); 
		}
		
		/**
		 * Each call toggles the graphics mode.
		 */
		public static void resizeGame()
		{
			GBC.instance.resizeScreen();
		}
		
		/**
		 * Answers 1 when the slot's state file exists, otherwise 0.
		 */
		public static int isSlotAvailable(String id, String slot)
		{			
			return GBC.instance.checkGameSlotAvailable(id, slot)?1:0;
		} 
		
		public static String getSlotImage(String id, String slot)
		{			
			String slotPath = "";
			// The picture stored in the slot's state file is written out as a PNG; an empty slot
			// answers "".
			Bitmap bitmap = Bitmap.createBitmap(EmuEngine.getBitmapWidth(), EmuEngine.getBitmapHeight(), Bitmap.Config.RGB_565);
			if (EmuEngine.getStateBitmap(DownloadMgr.instance().getGameSlotPath(id, slot), bitmap)) {
				try {
					String imagePath = DownloadMgr.instance().getGameImageSlotPath(id, slot);
					FileOutputStream out = new FileOutputStream(imagePath);
					// PNG is lossless, so the quality value 100 has no effect; on an IOException
					// the stack trace is printed and the method answers "".
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.close();
					slotPath = imagePath;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return slotPath;
		} 
}
