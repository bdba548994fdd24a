/*
 * Stand-in for Unity's own UnityPlayer, which Unity brings at run time: only what the plug-in
 * uses. currentActivity is the activity the game runs in, set by the host; each message that
 * would go to a game object is printed as one line on standard output.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println(gameObject + " " + method + " " + message);
    }
}
