package gbc.emulator.engine;

import android.graphics.Bitmap;

/**
 * Public entry point to the engine. GbcEngine members are protected, so code outside this package
 * reaches native code only through these forwarding methods.
 */
public final class EmuEngine {
	
	public static final int EMU_BITMAP_FORMAT_RGB565 = GbcEngine.GBC_BITMAP_FORMAT_RGB565;
	public static final int EMU_BITMAP_FORMAT_RGBA8888 = GbcEngine.GBC_BITMAP_FORMAT_RGBA8888;
	
	/**
	 * These are bit flags. OR them together for doFrame's nPressKey; for example, A with START
	 * gives 0x10 | 0x80 = 0x90.
	 */
	public static final int EMU_BUTTON_PRESS_A = GbcEngine.GBC_BUTTON_PRESS_A;
	public static final int EMU_BUTTON_PRESS_B = GbcEngine.GBC_BUTTON_PRESS_B;
	public static final int EMU_BUTTON_PRESS_SELECT = GbcEngine.GBC_BUTTON_PRESS_SELECT;
	public static final int EMU_BUTTON_PRESS_START = GbcEngine.GBC_BUTTON_PRESS_START;
	public static final int EMU_BUTTON_PRESS_UP = GbcEngine.GBC_BUTTON_PRESS_UP;
	public static final int EMU_BUTTON_PRESS_DOWN = GbcEngine.GBC_BUTTON_PRESS_DOWN;
	public static final int EMU_BUTTON_PRESS_LEFT = GbcEngine.GBC_BUTTON_PRESS_LEFT;
	public static final int EMU_BUTTON_PRESS_RIGHT = GbcEngine.GBC_BUTTON_PRESS_RIGHT;
	
	//Init engines
	public static void initEngine()
	{
		// The first use of GbcEngine here also loads the native library.
		GbcEngine.initEngine();
	}
	
	//Open ROM file
	public static boolean openROM(String strFullPath)
	{	
		// The path is not checked on this side, and the native result is returned as is.
		return GbcEngine.openROM(strFullPath);
	}
	
	//Close ROM
	public static void closeROM()
	{
		GbcEngine.closeROM();
	}
	
	//Check open
	public static boolean isOpened()
	{
		return GbcEngine.isOpened();
	}
	
	//Uninit engines
	public static void uninitEngine()
	{
		GbcEngine.uninitEngine();
	}
	
	//Reset game
	public static void reset()
	{
		GbcEngine.reset();
	}
	
	//Get width
	public static int getBitmapWidth()
	{
		return GbcEngine.getBitmapWidth();
	}
	
	//Get Height	
	public static int getBitmapHeight()
	{
		return GbcEngine.getBitmapHeight();
	}
	
	//Save State
	public static boolean saveState(String strFileName)
	{
		return GbcEngine.saveState(strFileName);
	}
	
	//Load State
	public static boolean loadState(String strFileName)
	{
		return GbcEngine.loadState(strFileName);
	}
	
	//Get statae image
	public static boolean getStateBitmap(String strFileName, Bitmap bitmap)
	{
		return GbcEngine.getStateBitmap(strFileName, bitmap);
	}
	
	//Set graphics settings
	public static void setGraphicSettings(boolean bForcePAL)
	{
		
	}

	//Get ROM Name
	//Name of ROM : game, nes...
	public static String getROMName()
	{
		return GbcEngine.getROMName();
	}

	//Get ROM path
	public static String getROMPath()
	{
		return GbcEngine.getROMPath();
	}
	
	//Get ROM Name and extension
	//Name of ROM : game.nes ...
	public static String getROMNameExt()
	{
		return GbcEngine.getROMNameExt();
	}
	
	//Check whether the file is a ROM
	public static boolean isROM(String strFilePath)
	{
		return GbcEngine.isROM(strFilePath);
	}
	
	//Get correct Frame Rate
	public static float getFrameRate()
	{
		return GbcEngine.getFrameRate();
	}
	
	//Set sound setting
	public static void setSoundSettings(boolean bEnable, int nSampleRate, int nBits, boolean bStereo)
	{
		GbcEngine.setSoundSettings(bEnable, nSampleRate, nBits, bStereo);
	}
	
	//Get sound buffer length 
	public static int getSoundBufferLength()
	{
		return GbcEngine.getSoundBufferLength();
	}
		
	//Do Frame
	public static boolean doFrame(int nPressKey, Bitmap bitmap, byte[] lpSoundBuffer, int nLength)
	{
		// Runs one frame with the keys held in nPressKey, handing the bitmap, sound buffer and
		// nLength straight to native code and returning its result unchanged.
		return GbcEngine.doFrame(nPressKey, bitmap, lpSoundBuffer, nLength);
	}
	
	//Get Last Sound buffer
	public static int getSoundLastWrittenSize()
	{
		return GbcEngine.getSoundLastWrittenSize();
	}

	//Flush save ram
	public static void flushSaveRAM()
	{
		GbcEngine.flushSaveRAM();
	}
	
	

}
