/*
 * Shows the engine's framebuffer bitmap on a SurfaceView that adds itself to the given parent
 * frame. init creates the bitmap at the engine's size and loads the scale and smoothing
 * preferences. updateRect, run from surfaceChanged, then picks a surface buffer size and a
 * destination rectangle. With smoothing, the buffer stays small and the bitmap is drawn near
 * native size, leaving the system to scale the surface up to the view; without it, the buffer
 * matches the view and drawBitmap does the scaling. drawFrame draws only while the cached size
 * still matches the view.
 */
package com.welnetra.emulator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import gbc.emulator.GBC;
import gbc.emulator.engine.EmuEngine;

public class EmuView extends SurfaceView implements SurfaceHolder.Callback
{
	public static final String PREF_FRAME_SCALE = "pref_key_graphics_frame_size";
	public static final String PREF_SMOOTHING = "pref_key_graphics_smoothing";

	/**
	 * Negative sentinel values stored in the frame-scale preference; any other value is used as a
	 * plain scale factor.
	 */
	public static final float FRAME_SCALE_FORCEFULLSCREEN = -2.f;
	public static final float FRAME_SCALE_AUTO = -1.f;

	private static final float DEF_FRAMESCALE = FRAME_SCALE_AUTO;
	private static final boolean DEF_SMOOTHING = true;
	
	private FrameLayout mParentFrame = null;
	private Handler mHandler = null;
	private Bitmap mBitmap = null;
	private Rect mRectSrc = null;
	private Rect mRectDst = null;
	private int mWidth = 0;
	private int mHeight = 0;
	private float mFrameScale = DEF_FRAMESCALE;
	private boolean mSmoothing = DEF_SMOOTHING;

	public EmuView(Context ctx, FrameLayout parent_frame, Handler handler)
	{
		super(ctx);
		getHolder().addCallback(this);
		getHolder().setFormat(PixelFormat.RGB_565);
		getHolder().setKeepScreenOn(true);
		mHandler = handler;
		mParentFrame = parent_frame;
		mParentFrame.addView(this);
		setDefaultPreferences(ctx);
		setFocusableInTouchMode(true);
		requestFocus();
	}
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		updateRect();
	}
    @Override
    public void surfaceCreated(SurfaceHolder holder)
	{
    }
    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
	{
    }
	public void init(Context ctx,  float default_frame_scale)
	{
		mBitmap = Bitmap.createBitmap(EmuEngine.getBitmapWidth(), EmuEngine.getBitmapHeight(), Bitmap.Config.RGB_565);
		mRectSrc = new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		loadPreferences(ctx);
		// Clearing the destination and the cached size makes the next updateRect rebuild the
		// layout. Until then, drawFrame asks the handler for a size update rather than drawing
		// with stale rectangles.
		mRectDst = null;
		mWidth = 0;
		mHeight = 0;
	}
	public void uninit()
	{
		if(mBitmap != null)
		{
			mBitmap.recycle();
			mBitmap = null;
		}
		mRectSrc = null;
	}
	public void reset()
	{
	}
	public Bitmap getBitmap()
	{
		return mBitmap;
	}
	public synchronized void drawFrame()
	{
		if(mWidth != getWidth() || mHeight != getHeight())
		{
			// view size changed since the last layout; let the handler recompute it
			mHandler.sendEmptyMessage(GBC.HANDLER_NEED_UPDATE_SIZE);
		}
		else if(mBitmap != null)
		{
			SurfaceHolder holder = getHolder();
			if(holder != null)
			{
				Canvas canvas = holder.lockCanvas();
				if(canvas != null)
				{
					// mRectSrc covers the whole bitmap, while mRectDst is in surface-buffer
					// coordinates, which differ from view pixels in smoothing mode.
					canvas.drawBitmap(mBitmap, mRectSrc, mRectDst, null);
					holder.unlockCanvasAndPost(canvas);
				}
			}
		}
	}
	public int getKeyState()
	{
		return 0;
	}
	public synchronized void updateRect()
	{
		int width = getWidth();
		int height = getHeight();
		// A zero size means the view has not been laid out yet; a null mRectDst forces a rebuild
		// after init even when the size is unchanged.
		if(width != 0 && height != 0 && (width != mWidth || height != mHeight || mRectDst == null))
		{
			if(mSmoothing)
				updateRectWithSmoothing(width, height);
			else
				updateRectNoSmoothing(width, height);
			mWidth = width;
			mHeight = height;
		}
	}
	private void updateRectWithSmoothing(int view_width, int view_height)
	{
		int dest_width;
		int dest_height;
		int dest_x;
		int dest_y;
		int src_width;
		int src_height;
		if(mFrameScale == FRAME_SCALE_AUTO)
		{
			// Example with a 160x144 bitmap in a 1080x1920 portrait view: the surface becomes 160
			// by 160*1920/1080 = 284, and the bitmap sits unscaled at y = (284-144)/2 = 70.
			// Scaling the surface to the view therefore keeps the bitmap's aspect ratio.
			if(view_width < view_height)
			{
				src_width = EmuEngine.getBitmapWidth();
				src_height = EmuEngine.getBitmapWidth() * view_height / view_width;
				dest_x = 0;
				dest_y = (src_height - EmuEngine.getBitmapHeight()) / 2;
			}
			else
			{
				src_width = EmuEngine.getBitmapHeight() * view_width / view_height;
				src_height = EmuEngine.getBitmapHeight();
				dest_x = (src_width - EmuEngine.getBitmapWidth()) / 2;
				dest_y = 0;
			}
			dest_width = EmuEngine.getBitmapWidth();
			dest_height = EmuEngine.getBitmapHeight();
		}
		else if(mFrameScale == FRAME_SCALE_FORCEFULLSCREEN)
		{
			// The surface takes the view's aspect ratio and the bitmap is stretched over all of
			// it.
			if(view_width < view_height)
			{
				src_width = EmuEngine.getBitmapWidth();
				src_height = EmuEngine.getBitmapWidth() * view_height / view_width;
				dest_x = 0;
				dest_y = 0;
			}
			else
			{
				src_width = EmuEngine.getBitmapHeight() * view_width / view_height;
				src_height = EmuEngine.getBitmapHeight();
				dest_x = 0;
				dest_y = 0;
			}
			dest_width = src_width;
			dest_height = src_height;
		}
		else
		{
			// A scale of 3 in a 1080x1920 view gives a 360x640 surface with the bitmap centred at
			// native size, so it appears three times larger once the surface fills the view.
			src_width = (int)((float)view_width / mFrameScale);
			src_height = (int)((float)view_height / mFrameScale);
			if(view_width < view_height)
			{
				dest_x = (src_width - EmuEngine.getBitmapWidth()) / 2;
				dest_y = (src_height - EmuEngine.getBitmapHeight()) / 2;
			}
			else
			{
				dest_x = (src_width - EmuEngine.getBitmapWidth()) / 2;
				dest_y = (src_height - EmuEngine.getBitmapHeight()) / 2;
			}
			dest_width = EmuEngine.getBitmapWidth();
			dest_height = EmuEngine.getBitmapHeight();
		}
		if(dest_y < 0)
			dest_y = 0;
		// This sets only the surface's buffer resolution, not the view's size.
		getHolder().setFixedSize(src_width, src_height);
		mRectDst = new Rect(dest_x, dest_y, dest_x + dest_width, dest_y + dest_height);
	}
	private void updateRectNoSmoothing(int view_width, int view_height)
	{
		int x;
		int y;
		int width;
		int height;
		if(mFrameScale == FRAME_SCALE_AUTO)
		{
			if(view_width < view_height)
			{
				width = view_width;
				// Fit to width in portrait: in a 1080x1920 view, a 160x144 bitmap becomes 1080x972
				// at y = (1920-972)/2 = 474.
				height = EmuEngine.getBitmapHeight() * view_width / EmuEngine.getBitmapWidth();
				x = (view_width - width) / 2;
				y = (view_height - height) / 2;
			}
			else
			{
				height = view_height;
				width = EmuEngine.getBitmapWidth() * view_height / EmuEngine.getBitmapHeight();
				x = (view_width - width) / 2;
				y = (view_height - height) / 2;
			}
		}
		else if(mFrameScale == FRAME_SCALE_FORCEFULLSCREEN)
		{
			x = 0;
			y = 0;
			width = view_width;
			height = view_height;
		}
		else
		{
			// The scale multiplies the bitmap size directly, so 2 gives 320x288 centred in the
			// view.
			width = (int)(EmuEngine.getBitmapWidth() * mFrameScale);
			height = (int)(EmuEngine.getBitmapHeight() * mFrameScale);
			x = (view_width - width) / 2;
			y = (view_height - height) / 2;
		}
		if(y < 0)
			y = 0;
		// The buffer matches the view, so the destination rectangle is in view pixels.
		getHolder().setFixedSize(view_width, view_height);
		mRectDst = new Rect(x, y, x + width, y + height);
	}
	public void loadPreferences(Context ctx)
	{
		mFrameScale = EmuPreferences.getFloat(ctx, PREF_FRAME_SCALE, DEF_FRAMESCALE);
		mSmoothing = EmuPreferences.getBoolean(ctx, PREF_SMOOTHING, DEF_SMOOTHING);
	}
	public void setDefaultPreferences(Context ctx)
	{
		EmuPreferences.setDefFloat(ctx, PREF_FRAME_SCALE, DEF_FRAMESCALE);
		EmuPreferences.setDefBoolean(ctx, PREF_SMOOTHING, DEF_SMOOTHING);
	}
}
