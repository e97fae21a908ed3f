// Stand-in for the Cocos2d-x engine's JavaScript bridge: there is no script engine here, so the
// script handed to evalString is logged in place of being evaluated.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {

    public static void evalString(String script) {
        Log.d("Cocos2dxJavascriptJavaBridge", "evalString: " + script);
    }
}
