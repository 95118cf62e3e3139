// Stand-in for UniWebView's AndroidPlugin, an activity on Unity's player activity. Like Unity's
// player, it makes itself UnityPlayer.currentActivity when created; it shows no web view.
package com.onevcat.uniwebview;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class AndroidPlugin extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
	}
}
