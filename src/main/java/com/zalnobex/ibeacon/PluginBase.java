/*
 * What the plug-in's classes share: the activity Unity runs in, the logging flag set by Init, and
 * the messages sent back to the one game object that receives them.
 */
package com.zalnobex.ibeacon;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

public class PluginBase
{
    /**
     * The game object in the Unity scene that receives every message of the plug-in.
     */
    public static final String GAME_OBJECT = "BeaconReceiver";

    protected boolean logging;

    protected void init(boolean logging)
    {
        this.logging = logging;
    }

    protected Activity getActivity()
    {
        return UnityPlayer.currentActivity;
    }

    void UnitySendMessage(String method, String message)
    {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, method, message);
    }

    /**
     * The bytes as hex text, two digits each, e.g. {0x20, 0x0b} gives "200b".
     */
    static String byteArrayToString(byte[] bytes)
    {
        StringBuilder text = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) text.append(String.format("%02x", b));
        return text.toString();
    }
}
