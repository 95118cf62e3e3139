/*
 * Wraps FlurryAgent behind static switches: mAnalEnabled gates each call into FlurryAgent, and
 * mLogEnabled also gates event logging. Parameters collect in a shared map through logEventParam
 * and go out with the next logEvent, after which the map is emptied; endlogEvent empties it too.
 */
package com.calreto.util;

import android.app.Activity;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class AMGFlurryAgent {
	
    public static String mFlurryAppKey     = "YOUR_FLURRY_APP_KEY";
    public static boolean mAnalEnabled     = true;
    public static boolean mLogEnabled      = true;
    
    static Map<String, String> mParams = new HashMap<String, String>();
    
	/**
	 * A non-empty FLURRY_APPKEY metadata value replaces the key, so this must run before
	 * onStartSession to take effect.
	 */
	public static void onCreate() {
		String appid = AMGUtil.getMetaData("FLURRY_APPKEY");
    	if(!appid.equals("")) mFlurryAppKey = appid;
    }
	
    public static void setAppKey(String key) {
    	mFlurryAppKey = key;
    }
	
    public static void setVersionName(String version) {
        if(mAnalEnabled) FlurryAgent.setVersionName(version);    
    }
    
    /**
     * Logging and exception-capture settings are applied before the session opens.
     */
    public static void onStartSession(Activity activity) {		    	
    	if(mAnalEnabled) {
    		FlurryAgent.setLogEvents(mLogEnabled);
    		FlurryAgent.setCaptureUncaughtExceptions(true);	
    		FlurryAgent.onStartSession(activity, mFlurryAppKey);
    	}
    }
    
    public static void onEndSession(Activity activity) {
        if(mAnalEnabled) FlurryAgent.onEndSession(activity);    
    }
    
    public static void setUserId(String userNick) {
         // A null or empty ID is ignored, and any ID already set stays in place.
         if(mAnalEnabled && (userNick != null) && !userNick.equals("")) FlurryAgent.setUserId(userNick);    
    }
    
    /**
     * The parameters collected since the last send go with this event, so a key set for one event
     * does not carry over to the next.
     */
    public static void logEvent(String event, boolean timed) {
        if(mAnalEnabled && mLogEnabled) {
        	FlurryAgent.logEvent(event, mParams, timed); 
        	mParams.clear();
        }
    }
    
    public static void endlogEvent(String event) {
        if(mAnalEnabled && mLogEnabled) {
        	FlurryAgent.endTimedEvent(event);
        	mParams.clear();
        }
    }

    /**
     * When logging is off, parameters are dropped instead of being queued for later.
     */
    public static void logEventParam(String key, String val) {
        if(mAnalEnabled && mLogEnabled) mParams.put(key, val);
    }
    
    public static void clearLogEventParam()
    {
    	mParams.clear();
    }
    
    public static void onPageView() {
        if(mAnalEnabled) FlurryAgent.onPageView();    
    }
}
