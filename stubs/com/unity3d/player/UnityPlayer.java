// Stand-in for Unity's player, the host program that loads this library and is not rebuilt here:
// only the member the library reads. The host (or the example) sets currentActivity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
