package gbc.emulator.engine;

import android.graphics.Bitmap;

/**
 * JNI binds each native method by package, class and method name. Renaming or moving this class or
 * any native method breaks the link to the library.
 */
public class GbcEngine {
	
	//constant bitmap
	protected static final int GBC_BITMAP_FORMAT_RGB565 = 0;
	protected static final int GBC_BITMAP_FORMAT_RGBA8888 = 1;
	
	//button flags
	protected static final int GBC_BUTTON_PRESS_A = 0x10;
	protected static final int GBC_BUTTON_PRESS_B = 0x20;
	protected static final int GBC_BUTTON_PRESS_SELECT = 0x40;
	protected static final int GBC_BUTTON_PRESS_START = 0x80;
	/**
	 * Directions use the low four bits and A, B, SELECT and START the high four. Each is a
	 * separate bit, so any combination fits in one byte.
	 */
	protected static final int GBC_BUTTON_PRESS_UP = 0x04;
	protected static final int GBC_BUTTON_PRESS_DOWN = 0x08;
	protected static final int GBC_BUTTON_PRESS_LEFT = 0x02;
	protected static final int GBC_BUTTON_PRESS_RIGHT = 0x01;
	
	//Load library
    static {
        // Runs once when the class is first used. If libgbcengine cannot be loaded, this throws
        // UnsatisfiedLinkError and none of the native methods can be called.
        System.loadLibrary("gbcengine");
    }
	
	//Init engines
	protected static native void initEngine();
	
	//Open ROM file
	protected static native boolean openROM(String strFullPath);
	
	//Close ROM
	protected static native void closeROM();
	
	//Check open
	protected static native boolean isOpened();
	
	//Uninit engines
	protected static native void uninitEngine();
	
	//Reset game
	protected static native void reset();
	
	//Get width
	protected static native int getBitmapWidth();
	
	//Get Height	
	protected static native int getBitmapHeight();
	
	//Save State
	protected static native boolean saveState(String strFileName);
	
	//Load State
	protected static native boolean loadState(String strFileName);
	
	//Get statae image
	protected static native boolean getStateBitmap(String strFileName, Bitmap bitmap);
	
	//Get ROM Name
	//Name of ROM : game, nes...
	protected static native String getROMName();
	
	//Get ROM Name and extension
	//Name of ROM : game.nes ...
	protected static native String getROMNameExt();

	//Get ROM Path
	protected static native String getROMPath();
	
	//Check whether the file is a ROM
	protected static native boolean isROM(String strFileName);
	
	//Get correct Frame Rate
	protected static native float getFrameRate();
	
	//Set sound setting
	protected static native void setSoundSettings(boolean bEnable, int nSampleRate, int nBits, boolean bStereo);
	
	//Get sound buffer length 
	protected static native int getSoundBufferLength();
		
	//Do Frame
	protected static native boolean doFrame(int nPressKey, Bitmap bitmap, byte[] lpSoundBuffer, int nLength);
	
	//Get Sound last length
	protected static native int getSoundLastWrittenSize();

	//Flush Save Ram
	protected static native void flushSaveRAM();
	
}
