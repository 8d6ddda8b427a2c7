package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's UnityPlayerActivity (the engine can't be had here): a plain activity with
 * no player view.
 */
public class UnityPlayerActivity extends Activity {
}
