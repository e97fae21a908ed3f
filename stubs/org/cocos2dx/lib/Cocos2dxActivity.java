// Stand-in for the Cocos2d-x engine's activity: no GL surface, no engine. runOnGLThread runs the
// task on the UI thread in place of the GL thread.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {

    public void runOnGLThread(Runnable runnable) {
        runOnUiThread(runnable);
    }
}
