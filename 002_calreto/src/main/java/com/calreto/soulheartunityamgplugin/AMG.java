/*
 * Static entry points for Unity: one opens UnityAMGActivity from Unity's current activity, one
 * passes the billing key to that activity, and one sends strings to the Unity object
 * "AMGAndroidManager".
 */
package com.calreto.soulheartunityamgplugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class AMG
{
	public static String TAG = "UnityAMGPlugin";
    static final String AMG_UNITY_OBJECT = "AMGAndroidManager";

    static Activity getUnityActivity() 
    {
    	return UnityPlayer.currentActivity;
    }
    
	public static void StartService()
	{
		Log.e(TAG, "StartService");
    	Intent intent = new Intent(getUnityActivity(), UnityAMGActivity.class);
    	getUnityActivity().startActivity(intent);
	}

	public static void InitBillingService(String inappKey)
	{
		Log.e(TAG, "InitBillingService");
		UnityAMGActivity.InitBillingService(inappKey);
	}
	
	/**
	 * The UnsatisfiedLinkError thrown by the native call is caught and logged, so callers never
	 * see it.
	 */
	public static void UnitySendMessage(String methodName, String message) 
	{
		try	
		{
			UnityPlayer.UnitySendMessage(AMG_UNITY_OBJECT, methodName, message);
			Log.e(TAG, "UnitySendMessage: message sent " + methodName + ", " + message);
		}	
		catch (UnsatisfiedLinkError e) 
		{
			Log.e(TAG, "UnitySendMessage: message not send, Unity not initialized");
		}
	}
	

}
