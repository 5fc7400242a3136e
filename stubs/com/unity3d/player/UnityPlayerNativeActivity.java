/*
 * Stand-in for Unity's UnityPlayerNativeActivity, the engine's activity: it only makes itself
 * UnityPlayer.currentActivity, as Unity's does.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerNativeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
