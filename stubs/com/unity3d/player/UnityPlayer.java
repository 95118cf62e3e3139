// Stand-in for the Unity engine's player (com.unity3d.player.UnityPlayer): not the engine, only the
// two members that this project calls. A message to a game object is printed, as Unity would deliver it.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
	/** The activity that the Unity player runs in; AndroidPlugin sets it when created. */
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String methodName, String message)
	{
		System.out.println("UnitySendMessage " + gameObject + " " + methodName + " " + message);
	}
}
