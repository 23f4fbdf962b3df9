/*
 * Paces emulation and decides, frame by frame, whether to draw and whether to write audio. Per
 * frame the caller uses notifyStartFrame, then shouldDrawFrame and shouldWriteAudio, then
 * notifyEndFrame. With fast forward on, every second frame is skipped entirely. In auto mode the
 * skip count moves between 0 and 3 based on measured frame time. When audio is off the helper
 * sleeps to hold the target rate, because otherwise blocking audio writes do the pacing.
 */
package com.welnetra.emulator;

import gbc.emulator.GBC;
import gbc.emulator.engine.EmuEngine;

public class FrameSkipHelper
{
	private static final int MAX_FRAME_SKIP = 3;
	private EmuAudio mAudio = null;
	private int mFrameSkip = 0;
	private int mCurrentFrameSkip = 0;
	private int mFrameCount = 0;
	private long mFrameStartTime = 0;
	private long mEmulationTime = 0;
	private int mMillsPerFrame = 0;
	private boolean mFastForward = false;
	private boolean mFastForwardSkip = false;
	
	public void init(int frame_skip, EmuAudio audio)
	{
		mFrameSkip = frame_skip;
		mAudio = audio;
		mFrameCount = 0;
		mCurrentFrameSkip = 0;
		mEmulationTime = 0;
		mMillsPerFrame = getMillsPerFrame();
		if(mFrameSkip != GBC.FRAME_SKIP_AUTO)
			mCurrentFrameSkip = mFrameSkip;
	}
	public void uninit()
	{
	}
	public void setFastForward(boolean enable)
	{
		mFastForward = enable;
	}
	public boolean getFastForward()
	{
		return mFastForward;
	}
	public void notifyStartFrame()
	{
		if(mFastForward == true)
		{
			if(mFastForwardSkip == false)
				mFrameStartTime = getTime();
			// Toggling marks every other frame as skipped; a skipped frame keeps the previous
			// frame's start time.
			mFastForwardSkip = mFastForwardSkip == false;
		}
		else
		{
			mFastForwardSkip = false;
			mFrameStartTime = getTime();
		}
	}
	public boolean shouldDrawFrame()
	{
		return mFrameCount == 0 && mFastForwardSkip == false;
	}
	public boolean shouldWriteAudio()
	{
		return mFastForwardSkip == false;
	}
	public void notifyEndFrame()
	{
		if(mFastForwardSkip == false)
		{
			int time_per_frame = (int)(getTime() - mFrameStartTime);
			// mFrameCount cycles from 0 to mCurrentFrameSkip and a frame is drawn only at 0, so a
			// skip of 2 draws one frame in three.
			mFrameCount = (mFrameCount + 1) % (mCurrentFrameSkip + 1);
			if(mFrameSkip == GBC.FRAME_SKIP_AUTO)
			{
				// Time spent blocked in audio writes is waiting rather than emulation, so it is
				// subtracted.
				if(mAudio.isEnabled())
					mEmulationTime += (time_per_frame - mAudio.getWaitTime());
				else
					mEmulationTime += time_per_frame;
				if(mFrameCount == 0)
				{
					// Example at 16 ms per frame with a skip of 1: 40 ms over the cycle averages
					// 20, so the skip rises to 2, while 24 ms averages 12 and lowers it to 0.
					long time_per_emu_frame = mEmulationTime / (mCurrentFrameSkip + 1);
					if(time_per_emu_frame > mMillsPerFrame)
						mCurrentFrameSkip = min(mCurrentFrameSkip + 1, MAX_FRAME_SKIP);
					else if(time_per_emu_frame < mMillsPerFrame)
						mCurrentFrameSkip = max(mCurrentFrameSkip - 1, 0);
					if(mAudio.isEnabled() == false)
					{
						int idealtime = (mCurrentFrameSkip + 1) * mMillsPerFrame;
						if(idealtime > mEmulationTime)
							sleep(idealtime - mEmulationTime);
					}
					mEmulationTime = 0;
				}
			}
			else if(mAudio.isEnabled() == false)
			{
				int sleep = mMillsPerFrame - time_per_frame;
				if(sleep > 0)
				{
					sleep(sleep);
				}
			}
		}
	}
	public int max(int x, int y)
	{
		return x >= y ? x : y;
	}
	public int min(int x, int y)
	{
		return x <= y ? x : y;
	}
	public void sleep(long time)
	{
		try
		{
			Thread.sleep(time);
		}
		catch(InterruptedException e)
		{
		}
	}
	public int getMillsPerFrame()
	{
		// The result is truncated, so 60 frames per second gives 16 ms.
		float time = 1000.f / EmuEngine.getFrameRate();
		return (int)time;
	}
	private long getTime()
	{
		return System.currentTimeMillis();
	}
}
