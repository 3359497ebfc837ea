// Stand-in for the Unity engine's player, which is not here: the game object, method and message
// that the plug-in sends to the game's scripts are written to the log under the tag "Unity".
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		// Only logs, while Unity delivers the message to the game object.
		Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
	}
}
