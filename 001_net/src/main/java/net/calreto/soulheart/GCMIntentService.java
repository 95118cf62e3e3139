/*
 * Receives GCM callbacks for the app. Incoming messages go to an AMGNotificationBase instance.
 * Registration and unregistration report state 1 or 0, together with the registration id, to
 * AMGNativeWrapper. Errors are only logged.
 */
package net.calreto.soulheart;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.calreto.util.AMGNativeWrapper;
import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {
    private static final String tag = "GCMIntentService";
    public static final String PROJECT_ID = "YOUR_GCM_SENDER_ID";
 
    private AMGNotificationBase notiObj = new AMGNotificationBase(true) ;
    
    
    /**
     * Chains to the constructor that passes PROJECT_ID as the sender id to GCMBaseIntentService.
     */
    public GCMIntentService() 
    {
        // Change your SENDER_ID here
    	this(PROJECT_ID);
    }

    public GCMIntentService(String project_id) 
    {
        super(project_id);
    }
 
    @Override
    protected void onMessage(Context context, Intent intent) {

        notiObj.processMessage(context, intent) ;
    }
 
    @Override
    protected void onError(Context context, String errorId) {
    	Log.d(tag , "onError. errorId : " + errorId) ;
    }
 
    @Override
    protected void onRegistered(Context context, String regId) {
    	Log.d(tag, "onRegistered. regId : " + regId) ;
        
    	// State 1 marks a successful registration; onUnregistered sends 0 with the same kind of
    	// id.
    	AMGNativeWrapper.NotifyPushAlarmState(1, regId);
    }
 
    @Override
    protected void onUnregistered(Context context, String regId) {
    	Log.d(tag, "onUnregistered. regId : " + regId) ;
    	
    	AMGNativeWrapper.NotifyPushAlarmState(0, regId);
    }

}
