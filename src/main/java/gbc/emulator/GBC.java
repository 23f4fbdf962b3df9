/*
 * Hosts the Cocos2d-x script UI and runs the emulator core on a background thread. A game starts
 * through openGame, which stops any running game, opens the ROM and starts EmuThread. That thread
 * loops through emulateFrame and doFrame, passing key state to EmuEngine, drawing to EmuView and
 * writing EmuAudio. Lifecycle and focus callbacks set the volatile mPause flag that the loop
 * polls, and each pause flushes save RAM. Frames, state save and load, reset, fast-forward and
 * save-RAM flushes share the activity's lock; frame errors return to the main thread through
 * mHandler, and results reach JavaScript through callJS on the GL thread.
 */
package gbc.emulator;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.billing.NESBilling;
import com.valranex.download.DownloadMgr;
import com.welnetra.emulator.EmuAudio;
import com.welnetra.emulator.EmuView;
import com.welnetra.emulator.FrameSkipHelper;

import emulator.gbc.classic.games.arcade.finalrelease.one.R;

import gbc.emulator.engine.EmuEngine;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class GBC extends Cocos2dxActivity {
   
	/**
	 * Milliseconds the emulation thread sleeps on each loop while paused; see emulateFrame.
	 */
	private static final int THREAD_PAUSE_INTERVAL  = 10;
	public static final int FRAME_SKIP_AUTO      = -1; 
	public static final int HANDLER_THREAD_ERROR_STOP  = 1; 
	public static final int HANDLER_NEED_UPDATE_SIZE   = 2; 
	public static final String TAG_GAME   = "NES"; 
	/**
	 * Same value as FRAME_SKIP_AUTO; mFrameSkip starts at it and startEmulation passes it to the
	 * frame-skip helper.
	 */
	public static final int DEF_FRAMESKIP = -1;

	// Variable //
	public static GBC instance;
	private EmuView  mView = null;	
	private EmuAudio mAudio = null;
	private EmuThread mThread = null;
	private FrameSkipHelper mFrameSkipHelper = null;
	DisplayMetrics mDisplayMetrics = new DisplayMetrics(); 
	/**
	 * Read by the emulation thread on every loop but written from the UI and script threads, hence
	 * volatile; a value above zero means paused.
	 */
	private volatile int mPause = 0;
	/**
	 * Key mask from the script's game pad; doFrame ORs it with the view's own key state, so 0x01
	 * from the view and 0x10 from here give 0x11.
	 */
	private int keyState = 0;	
	/**
	 * Graphics mode flag toggled by resizeScreen and reapplied by startEmulation, so the setting
	 * carries over to the next game.
	 */
	private boolean mPal = false; 	
	private int mFrameSkip = DEF_FRAMESKIP;
	 static {
	        // Loads the Cocos2d-x JavaScript native library when the class loads, before any
	        // activity code runs.
	        System.loadLibrary("cocos2djs");
	    }
    public  static void log(String log)
    {
    	Log.i(TAG_GAME, log);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        // Assigned first so that Ads, JSConnect and makeDialog, which reach the activity through
        // this field, see the current activity.
        instance = this; 
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);      	

       initEmulatorView();
        // Must come after the assignment of instance, because the ad views are built and added to
        // the content view through that field.
        Ads.instance();         
    }
   
    public String getIAPBaseCode()
    {
    	return getResources().getString(R.string.google_iap_basecode); 
    }
    
	protected void initEmulatorView()
	{
		log("Init Emulator View ");			
		FrameLayout parent = (FrameLayout) findViewById(android.R.id.content);
				
		// The view gets the same handler that the emulation thread uses to report errors.
		mView = new EmuView(this, parent, mHandler);		 		
		mView.init( this, mDisplayMetrics.density);
		mAudio  = new EmuAudio( this, false );			
		mThread = new EmuThread();
		mFrameSkipHelper = new FrameSkipHelper();
		EmuEngine.initEngine();  
		
		mGLSurfaceView.setZOrderOnTop(true ); 
	}
	
	/**
	 * Created during construction on the main thread, so its messages are handled there.
	 */
	@SuppressLint("HandlerLeak")
	  Handler mHandler = new Handler() 
		{
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what)
				{
					case HANDLER_THREAD_ERROR_STOP : 
						{
							stopEmulation();				
						}
						break;
					case HANDLER_NEED_UPDATE_SIZE : 
						mView.updateRect(); 					
						break;
				} 
			}
		};
	
	/**
	 * The mask stays in place until the next call, so a pressed button remains held across frames.
	 */
	public void emulatorAction(int action)
	{
		// Keys are not accepted while paused
		if (mPause <= 0)
			keyState = action; 
	}
	
	/**
	 * Scans every installed application for an exact package-name match; any failure during the
	 * lookup answers false.
	 */
	public boolean isPackageExisted(String targetPackage){
    	boolean ret = false; 
    	try
    	{
    		PackageManager pm = getPackageManager();
    		List<ApplicationInfo> packages = pm.getInstalledApplications(0);
    		for (ApplicationInfo packageInfo : packages) { 
    			if(packageInfo.packageName.equals(targetPackage)){
    				ret = true;
    				break; 
    			}
    		}        	
    	}
    	catch(Exception e)
    	{
    	}
    	return ret; 
	}
	
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	log("onDestroy"); 

		//Clear current App	 
    	NESBilling.instance().onDestroy(); 
    	// Stopping first joins the emulation thread, so no frame is still running when the engine
    	// is torn down on the next line.
    	stopEmulation(); 
    	EmuEngine.uninitEngine();  
    	
    	mView = null; 
    	mAudio = null; 
    	mThread = null; 
    	mFrameSkipHelper = null; 
		System.gc();  		  	
    
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);    	
    	// Every activity result is passed on to billing as well.
    	NESBilling.instance().onActivityResult(requestCode, resultCode, data);    		
    }
    @Override
    protected void onResume() {
    	super.onResume();  
    	resumeEmulation();      	
    }

	@Override
	protected void onPause() {     	
		super.onPause(); 
		pauseEmulation();   		  
	}
    
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		log("onWindowFocusChanged " +  hasFocus); 

		// Losing focus pauses the game the same way onPause does, so a dialog or ad shown over it
		// halts the game.
		if (hasFocus)
		{
			mView.reset();
			resumeEmulation();   			  
		}
		else 	
			pauseEmulation(); 		
	}
	
	@TargetApi(23)
	@Override 
	public void onRequestPermissionsResult(int requestCode, 
										   String[] permissions,
										   int[] grantResults)
	{
		PermisionUtil.onPermissionResult(requestCode, permissions, grantResults);
	}
	
	public void openURL(final String url)
	{
		runOnUiThread(new Runnable() { 
    	    public void run() {

	    		Intent i = new Intent(Intent.ACTION_VIEW);
	    		i.setData(Uri.parse(url));
	    		startActivity(i);
    			
    	    }
    	});
	}
	
	public void openInStore()
	{
		runOnUiThread(new Runnable() {
    	    public void run() {

    	        // Tries the Play Store app first; if no activity handles the market link, the same
    	        // page opens in a browser through openURL.
    	        Uri uri = Uri.parse("market://details?id=" + GBC.this.getPackageName());
    	        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

    	        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | 
    	                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
    			
    	        try {
    	            startActivity(goToMarket);
    	        } catch (ActivityNotFoundException e) {
    	        	String url = "https://play.google.com/store/apps/details?id=" + GBC.this.getPackageName();  
    	        	openURL(url);
    	        }
    	    }
    	});
	}
	
	@TargetApi(21)
	public void makeDialog(final String title, final String message){
        runOnUiThread(new Runnable() {
    	    public void run() {

    	    	 AlertDialog.Builder builder;
    	    	 // The Material alert theme exists only from API 21, so older devices get the
    	    	 // default dialog.
    	    	 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    	    		 builder = new AlertDialog.Builder(GBC.instance, android.R.style.Theme_Material_Dialog_Alert);    	    	    
    	    	 else 
    	    		 builder = new AlertDialog.Builder(GBC.instance); 
    	    		        
			     builder.setTitle(title)
			            .setMessage(message)
			            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() { 
			                public void onClick(DialogInterface dialog, int which) 
			                {
			                	dialog.cancel(); 
			                }
			             })
			            .setIcon(android.R.drawable.ic_dialog_alert)
			            .show();
    	    }
    	});
	}
	
	public void makeToast(final String msg){
        runOnUiThread(new Runnable() {
    	    public void run() {
    	        Toast.makeText(GBC.instance, msg,Toast.LENGTH_LONG).show();
    	    }
    	});
	}
	
	/**
	 * A failed open leaves emulation stopped, because openRom stops any running game before it
	 * tries the new file.
	 */
	public void openGame(String filePath)
	{	
		log("Open Game " + filePath);  
		if (openRom(filePath)) 
			startEmulation();
	}
	public void closeGame()
	{
		log("closeGame"); 
		stopEmulation();		
	}
	public void resetGame(String id, String filePath)
	{
		log("resetGame");

		resetEmulation();
	}
	/**
	 * Runs on the caller's thread; saveState and loadState are synchronized with doFrame, so they
	 * wait for any frame in progress.
	 */
	public void saveGame(String id, String slot)
	{
		saveState(DownloadMgr.instance().getGameSlotPath(id, slot)); 
	}
	public void loadGame(String id, String slot)
	{
		loadState(DownloadMgr.instance().getGameSlotPath(id, slot));
	}
	public void deleteSlot(final String id, final String slot)
	{
		// The file is deleted on the UI thread; a slot with no file is left alone.
		runOnUiThread(new Runnable(){
		    public void run() {
				String path = DownloadMgr.instance().getGameSlotPath(id, slot); 
				File f = new File(path);
				if (f.exists())
					f.delete();	
		    }
		});    	
	}
	
	public boolean checkGameSlotAvailable(String id, String slot)
	{
		boolean ret = false;
		File file = new File(DownloadMgr.instance().getGameSlotPath(id, slot));
		if(file.exists())
		{
			ret = true;
		}
		
		return ret;
	}
	public void enableSound(int value)
	{
		log("enableSound " + value); 
		mAudio.setEnable(value);
	}
	
	
	/**
	 * Each call flips the mode, so two calls return to the original setting.
	 */
	public void resizeScreen()
	{		
		log("resize screen " + mPal); 
		mPal = !mPal; 
		EmuEngine.setGraphicSettings(mPal);
	}
	public void doPauseEmulator(int pause)
	{
		// Only 1 pauses; any other value resumes.
		if (pause == 1)
			pauseEmulation(); 
		else 
			resumeEmulation(); 
	}
	//*iNTERNAL FUNCTION// 
	private boolean openRom(String filePath)
	{	
		log("Open File Rom " + filePath);  		
		stopEmulation();		
		// An empty path fails without reaching the engine.
		if (filePath.length() == 0 || !EmuEngine.openROM(filePath)) 
			return false; 
		return true; 
	}

	private boolean startEmulation()
	{  
		log("Start Emulation"); 
		 
		EmuEngine.setGraphicSettings(mPal);
		
		// The metrics are read from the display here because initEmulatorView used them before
		// they had been filled, so the view is initialised again with the real density.
		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		mView.init( this, mDisplayMetrics.density);
		mAudio.init( this ); 
		mFrameSkipHelper.init(mFrameSkip, mAudio);				
		// start creates a thread only when none exists, so calling it again does nothing.
		mThread.start();				
		// A game always starts unpaused, whatever state the previous one left behind.
		mPause = 0; 
		mView.requestFocus(); 		
		
		return true; 
	}
	private void pauseEmulation()
	{
		log("Pause Emulation " + mPause); 
		
		mPause = 1; 
		if( mPause == 1 )
			{
				mAudio.pause();
				flushSaveRAM(); 
			}
	}
	private void resumeEmulation()
	{
		log("Resume Emulation " + mPause); 
		
		mPause = 0; 		
		if( mPause == 0 ) 
			mAudio.resume();
	}
	private void stopEmulation()
	{		
		log("Stop Emulation " + EmuEngine.isOpened());
		
		// With no ROM open there is nothing to stop, so the thread and the view are left as they
		// are.
		if (!EmuEngine.isOpened()) return ; 

		//Stop thread 
		mThread.stop();  
		
		// The ROM is closed only after the join inside mThread.stop, so the thread can no longer
		// be inside a frame.
		EmuEngine.closeROM();			
	
		mView.uninit();
		mAudio.uninit();			
		mFrameSkipHelper.uninit();	
		
	}
	
	/**
	 * Synchronized like doFrame, so a reset never lands in the middle of a frame; the pause and
	 * resume at the end flush save RAM and leave the game running even if it was paused.
	 */
	private synchronized void resetEmulation()
	{
		log("Reset Emulation");				
		mView.reset (); 
		mAudio.reset(); 
		EmuEngine.reset();  	
		pauseEmulation();
		resumeEmulation(); 
	}
	
	/**
	 * Synchronized with doFrame, so a state load or save never overlaps a frame.
	 */
	private synchronized boolean loadState(String filePath)
	{
		return EmuEngine.loadState(filePath);
	}
	private synchronized boolean saveState(String filePath)
	{
		return EmuEngine.saveState(filePath);
	}
	/**
	 * While paused, this sleeps 10 ms and returns true so the thread keeps polling mPause;
	 * otherwise the frame is wrapped in the frame-skip timing calls, and its result decides
	 * whether the thread goes on.
	 */
	private boolean emulateFrame()
	{
		if( mPause > 0 ) {
			mFrameSkipHelper.sleep( THREAD_PAUSE_INTERVAL );			
		} else {
			mFrameSkipHelper.notifyStartFrame();	
			boolean ret = doFrame();
			mFrameSkipHelper.notifyEndFrame();			
			return ret;
		}
		return true;
	}
	
	private synchronized boolean doFrame()
	{		
		// On skipped frames a null bitmap is passed to the engine and nothing is drawn.
		boolean draw = mFrameSkipHelper.shouldDrawFrame();	

		if( mAudio.isEnabled() )
		{
			// The audio buffer is handed to the engine on every frame but written to the device
			// only when the helper allows it; a false return from the engine ends the emulation
			// thread.
			if( EmuEngine.doFrame( mView.getKeyState()|keyState, (draw)?mView.getBitmap():null, mAudio.getBuffer(), mAudio.getBufferLen() ) ) {

					if( mFrameSkipHelper.shouldWriteAudio() )
						mAudio.write();	
				} else {
					return false; 
				}
		}
		else 
		{ 
			// The same frame without audio buffers; a false return from the engine still ends the
			// thread.
			if( !EmuEngine.doFrame( mView.getKeyState()|keyState, (draw)?mView.getBitmap():null, null, 0 ) )
				return false; 						
		}			
		
		if (draw)		
			mView.drawFrame();	
		
		return true; 
	}	
	
	/**
	 * Each call toggles fast-forward.
	 */
	public synchronized void setFastForward( )
	{
		mFrameSkipHelper.setFastForward( !mFrameSkipHelper.getFastForward());		
	}
	
	/**
	 * Skipped when no ROM is open, so pausing before any game is loaded does not reach the engine.
	 */
	public synchronized void flushSaveRAM()
	{
		if (EmuEngine.isOpened())
			EmuEngine.flushSaveRAM();    		
	}

	/**
	 * Owns the single emulation thread; mStop is volatile because the running loop reads it while
	 * the main thread sets it.
	 */
	class EmuThread
	{
		private Thread mThread = null;		
		private Runnable mRunnable = null; 		
		private volatile boolean mStop = false;
		public void start()
		{
			log( "++Start Thread++"); 
			if( mThread == null && mRunnable == null ) 
			{
				mRunnable = new Runnable() {
					@Override
					public void run() {
						log( "++Doinggggggggggggg++"); 
						emulation(); 
					}
				}; 	
				mThread = new Thread(mRunnable); 
				mStop = false; 
				mThread.start(); 
			}
		}
		public void stop()
		{
			if( mThread != null && mRunnable != null  ) 
			{
				// The loop checks the flag once per frame, so the join returns after the current
				// frame ends; an exception from join is ignored.
				mStop = true;  
				try { mThread.join(); } catch( Exception ex ) {}
				mThread = null; 
				mRunnable = null; 
			}		
		}			
		private void emulation() 
		{
			while (!mStop) 
			{		
				// The stop request is posted to the main thread because stopEmulation joins this
				// thread and cannot do that from inside it.
				if( !emulateFrame() )
				{
					postError(); 
					break; 
				}
				// Yields after every frame so other threads get the processor between frames.
				Thread.yield();
			}		
		}
		private void postError() 
		{
			mHandler.sendEmptyMessage( HANDLER_THREAD_ERROR_STOP);
		}
	}  
	
	/**
	 * The argument is URL-encoded before it goes inside a double-quoted JS string literal, so
	 * quotes or newlines cannot end the literal; for example a "b" becomes a+%22b%22, and the
	 * script side has to decode it. Evaluation runs on the GL thread, where the Cocos2d-x JS
	 * engine runs.
	 */
	public void callJS(final String func, final String obj)
	{
		log("callJS : " + func + " : " + obj); 
		runOnGLThread(new Runnable(){
	    	public void run() {
	    		try {
	    			String params = URLEncoder.encode(obj,"UTF-8");
		    		String callback = func + "(\"" + params + "\");"; 
		            Cocos2dxJavascriptJavaBridge.evalString(callback);
	    		} catch (UnsupportedEncodingException e) {
	    			e.printStackTrace();
	    		}
	    	}
	    });
	}
	
	/**
	 * The function name is evaluated as given, called with no arguments.
	 */
	public void callJS(final String func)
	{
		log("callJS : " + func); 
		runOnGLThread(new Runnable(){
	    	public void run() {
	    		try {
		    		String callback = func + "();"; 
		            Cocos2dxJavascriptJavaBridge.evalString(callback);
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
	    	}
	    });
	}
}
