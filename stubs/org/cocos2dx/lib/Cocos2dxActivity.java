// Stand-in for the Cocos2d-x engine's activity, which cannot be had here: the content view is a
// frame holding the GL surface, and there is no GL thread, so runOnGLThread runs on the UI thread.
package org.cocos2dx.lib;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {
	protected GLSurfaceView mGLSurfaceView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout frame = new FrameLayout(this);
		mGLSurfaceView = new GLSurfaceView(this);
		frame.addView(mGLSurfaceView);
		setContentView(frame);
	}

	public void runOnGLThread(Runnable runnable) {
		runOnUiThread(runnable);
	}
}
