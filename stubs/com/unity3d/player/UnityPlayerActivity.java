// Stand-in for the Unity engine's activity, which is not here: a plain Activity, so that the
// plug-in's activity is the one the game runs in.
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty, unlike Unity's, which creates and shows the engine's player.
 */
public class UnityPlayerActivity extends Activity {
}
