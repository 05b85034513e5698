// A plain stand-in for the Unity engine's UnityPlayer, so that the project's code runs without the engine.
// Messages sent to the engine are printed as one "[engine] gameObject.method(message)" line each and kept in
// `messages` for the tests and the start command to read.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message sent to the engine, oldest first: {gameObject, method, message}. */
    public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());

    public static void UnitySendMessage(String gameObject, String method, String message) {
        messages.add(new String[]{gameObject, method, message});
        System.out.println("[engine] " + gameObject + "." + method + "(" + message + ")");
    }
}
