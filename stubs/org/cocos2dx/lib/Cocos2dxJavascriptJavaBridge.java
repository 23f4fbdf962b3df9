// Stand-in for the Cocos2d-x JavaScript bridge: no JS engine runs here, so each script handed to
// the engine is logged under TAG, where the start and the tests read it.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
	public static final String TAG = "JSBridge";

	public static int evalString(String script) {
		Log.i(TAG, script);
		return 1;
	}
}
