/*
 * Streams the emulator engine's 16-bit PCM output to an Android AudioTrack at 44100 Hz, in mono or
 * stereo as fixed at construction. init reads the audio preferences and sets the engine's sound
 * output to match. When audio is enabled, it also allocates the byte buffer exposed by getBuffer
 * and a streaming track sized from the engine's frame rate. write() queues the bytes the engine
 * reports as last written and adds up how long the call blocked; getWaitTime hands that total to
 * the frame pacer and clears it. init, uninit, reset, pause, resume and write are synchronized on
 * the instance, so track setup and teardown cannot interleave with a write.
 */
package com.welnetra.emulator;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import gbc.emulator.engine.EmuEngine;

public class EmuAudio
{
	public static final String PREF_AUDIO_ENABLE = "pref_audio_enable";
	public static final String PREF_AUDIO_VOLUME = "pref_audio_volume";
	/**
	 * Buffer-count preference: how many frames' worth of audio the track buffer should hold.
	 */
	public static final String PREF_AUDIO_BUFF_COUNT = "pref_audio_count";
	private static final int AUDIO_SAMPLE_RATE = 44100;
	private static final boolean AUDIO_DEF_ENABLE = true;
	private static final int AUDIO_DEF_VOLUME = 100;
	private static final int AUDIO_DEF_BUFF_COUNT = 8;
	private boolean mEnable = AUDIO_DEF_ENABLE;
	private byte[] mAudioBuf = null;
	private AudioTrack mAudioTrack = null;
	private int mAudioVolume = AUDIO_DEF_VOLUME;
	private int mAudioBufferCount = AUDIO_DEF_BUFF_COUNT;
	/**
	 * Bytes accepted by the track since init, later divided by the frame size to compare with the
	 * playback head.
	 */
	private int mTotalWritten = 0;
	/**
	 * Milliseconds spent blocked inside write since the last getWaitTime call.
	 */
	private int mWaitTime = 0;
	private int mBufferSize = 0;
	private boolean mStereo = false;

	public EmuAudio(Context ctx, boolean stereo)
	{
		setDefaultPreferences(ctx);
		mStereo = stereo;
	}

	public synchronized void init(Context ctx)
	{
		mWaitTime = 0;
		mTotalWritten = 0;
		loadPreferences(ctx);
		if(mEnable == false)
		{
			EmuEngine.setSoundSettings(false, 0, 0, false);
		}
		else
		{
			// The engine gets the same rate, sample width and channel count as the track below, so
			// its bytes can be queued unchanged.
			EmuEngine.setSoundSettings(true, AUDIO_SAMPLE_RATE, 16, mStereo);
			int buff_len = EmuEngine.getSoundBufferLength();
			// If the engine reports -1, no buffer or track is created, and write, pause, resume
			// and reset then do nothing.
			if(buff_len != -1)
			{
				mAudioBuf = new byte[buff_len];
				int minbufsize = AudioTrack.getMinBufferSize(AUDIO_SAMPLE_RATE, 
					mStereo ? AudioFormat.CHANNEL_CONFIGURATION_STEREO: AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
				// Example at 60 frames per second in stereo: 44100*2*2 = 176400 bytes per second,
				// 2940 per frame, and 23520 with the default count of 8. The platform minimum
				// replaces this if it is larger.
				mBufferSize = getSoundBufferSizePerFrame(AUDIO_SAMPLE_RATE, mStereo ? 2 : 1, 16) * mAudioBufferCount;
				if(mBufferSize < minbufsize)
					mBufferSize = minbufsize;
				mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, AUDIO_SAMPLE_RATE, 
					mStereo ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO, 
					AudioFormat.ENCODING_PCM_16BIT, mBufferSize, AudioTrack.MODE_STREAM);
				if(mAudioTrack != null)
				{
					// Maps the 0 to 100 volume preference linearly onto the track's gain range;
					// with a range of 0.0 to 1.0, a setting of 50 gives 0.5.
					float vol = (AudioTrack.getMaxVolume() - AudioTrack.getMinVolume()) * mAudioVolume / 100 + AudioTrack.getMinVolume();
					mAudioTrack.setStereoVolume(vol, vol);
					mAudioTrack.play();
				}
			}
		}
	}
	/**
	 * Only the value 1 enables sound. This changes the engine's settings but creates or releases
	 * no track, so output still depends on what the last init built.
	 */
	public void setEnable(int enable)
	{
		mEnable = enable == 1;
		if(mEnable == false)
		{
			EmuEngine.setSoundSettings(false, 0, 0, false);
		}
		else
		{
			EmuEngine.setSoundSettings(true, AUDIO_SAMPLE_RATE, 16, mStereo);
		}
	}

	private int getSoundBufferSizePerFrame(int sample_rate, int channels, int bits)
	{
		// bits / 8 is integer division, so 16 bits gives 2 bytes per sample.
		float bytes_per_sec = sample_rate * channels * (bits / 8);
		return (int)(bytes_per_sec / EmuEngine.getFrameRate());
	}
	public synchronized void uninit()
	{
		if(mAudioTrack != null)
		{
			mAudioTrack.stop();
			mAudioTrack.release();
			mAudioTrack = null;
		}
		mAudioBuf = null;
		mWaitTime = 0;
		mTotalWritten = 0;
		mBufferSize = 0;
	}	
	public synchronized void reset()
	{
		if(mAudioTrack != null)
		{
			mAudioTrack.flush();
		}
	}
	public synchronized void pause()
	{
		if(mAudioTrack != null)
		{
			mAudioTrack.pause();
		}
	}
	public synchronized void resume()
	{
		if(mAudioTrack != null)
		{
			mAudioTrack.play();
		}
	}
	public boolean isEnabled()
	{
		return mEnable;
	}
	public byte[] getBuffer()
	{
		return mAudioBuf;
	}
	public int getBufferLen()
	{
		return mAudioBuf == null ? 0 : mAudioBuf.length;
	}
	public void loadPreferences(Context ctx)
	{
		mEnable = EmuPreferences.getBoolean(ctx, PREF_AUDIO_ENABLE, AUDIO_DEF_ENABLE);
		mAudioVolume = EmuPreferences.getInt(ctx, PREF_AUDIO_VOLUME, AUDIO_DEF_VOLUME);
		mAudioBufferCount = EmuPreferences.getInt(ctx, PREF_AUDIO_BUFF_COUNT, AUDIO_DEF_BUFF_COUNT);
	}
	public void setDefaultPreferences(Context ctx)
	{
		EmuPreferences.setDefBoolean(ctx, PREF_AUDIO_ENABLE, AUDIO_DEF_ENABLE);
		EmuPreferences.setDefInt(ctx, PREF_AUDIO_VOLUME, AUDIO_DEF_VOLUME);
		EmuPreferences.setDefInt(ctx, PREF_AUDIO_BUFF_COUNT, AUDIO_DEF_BUFF_COUNT);
	}

	/**
	 * The byte count comes from the engine rather than the buffer length, so only this frame's
	 * samples are queued. In stream mode the write blocks while the track is full, and that time
	 * goes into mWaitTime.
	 */
	public synchronized void write()
	{
		if(mAudioTrack != null && mAudioBuf != null)
		{
			long start = System.currentTimeMillis();
			int len = mAudioTrack.write(mAudioBuf, 0, EmuEngine.getSoundLastWrittenSize());
			mWaitTime += System.currentTimeMillis() - start;
			mTotalWritten += len;
		}
	}
	public int getBufferingSamples()
	{
		// mTotalWritten counts bytes and the playback head counts frames of 2 bytes per channel.
		return mAudioTrack == null ? 0 : mTotalWritten / (mStereo ? 4 : 2) - mAudioTrack.getPlaybackHeadPosition();
	}
	public int getTrackBufferSize()
	{
		return mBufferSize;
	}
	/**
	 * Returns the accumulated blocking time and resets it, so each call covers only the interval
	 * since the previous call.
	 */
	public long getWaitTime()
	{
		long t = mWaitTime;
		mWaitTime = 0;
		return t;
	}
}
