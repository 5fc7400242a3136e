/*
 * Stand-in for Unity's UnityPlayer, which the Unity engine provides on a device: it holds the
 * running activity and logs each message that would reach a Unity object.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    /**
     * Only logs, while Unity delivers the message to the GameObject.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
    }
}
