// Stand-in for Flurry's analytics SDK (com.flurry.android.FlurryAgent): Flurry's service is not
// rebuilt. Each call that AMGFlurryAgent makes is logged under the tag "FlurryAgent" with what it was given.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent
{
	private static final String TAG = "FlurryAgent";

	public static void setVersionName(String version)
	{
		Log.i(TAG, "setVersionName " + version);
	}

	public static void setLogEvents(boolean logEvents)
	{
		Log.i(TAG, "setLogEvents " + logEvents);
	}

	public static void setCaptureUncaughtExceptions(boolean capture)
	{
		Log.i(TAG, "setCaptureUncaughtExceptions " + capture);
	}

	public static void onStartSession(Context context, String apiKey)
	{
		Log.i(TAG, "onStartSession " + apiKey);
	}

	public static void onEndSession(Context context)
	{
		Log.i(TAG, "onEndSession");
	}

	public static void setUserId(String userId)
	{
		Log.i(TAG, "setUserId " + userId);
	}

	public static void logEvent(String eventId, Map<String, String> parameters, boolean timed)
	{
		Log.i(TAG, "logEvent " + eventId + " " + parameters + " " + timed);
	}

	public static void endTimedEvent(String eventId)
	{
		Log.i(TAG, "endTimedEvent " + eventId);
	}

	public static void onPageView()
	{
		Log.i(TAG, "onPageView");
	}
}
