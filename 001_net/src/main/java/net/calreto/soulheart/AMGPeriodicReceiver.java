/*
 * Keeps the app's OBB expansion file renamed back to its original-version name once none of the
 * app's tasks are running. onStartPeriodicEvent schedules an inexact repeating alarm about every 3
 * seconds that broadcasts PERIODIC_INTENT_ACTION to this receiver. On each beat, onReceive scans
 * the running tasks for this package. When none is found it calls onChangeObbName with revert set,
 * then cancels the alarm through onStopPeriodicEvent, so the heartbeat ends after the first beat
 * that finds the app gone.
 */
package net.calreto.soulheart;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.util.List;

public class AMGPeriodicReceiver extends BroadcastReceiver {

	/**
	 * Shared by the intents built in onStartPeriodicEvent and onStopPeriodicEvent, so both produce
	 * matching PendingIntents and cancel finds the alarm that was set.
	 */
	private static final String PERIODIC_INTENT_ACTION = "net.calreto.soulheart.PERIODIC_TASK_HEART_BEAT";
		
	@Override
	public void onReceive(Context context, Intent intent) {
		// The null check comes first so isEmpty and equals are never called on a null action;
		// every other broadcast is ignored.
		if( intent.getAction() == null || intent.getAction().isEmpty() || !intent.getAction().equals(PERIODIC_INTENT_ACTION) ) 
			return ;
		
		boolean bfound = false ;
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE) ; 
	    // Takes up to 1000 tasks; a task counts as the app's if either its base or its top
	    // activity belongs to this package.
	    List<ActivityManager.RunningTaskInfo> procInfos = activityManager.getRunningTasks(1000);
        for(int i = 0; i < procInfos.size(); i++) 
        	if ( procInfos.get(i).baseActivity.getPackageName().equals(context.getPackageName()) ||
        		procInfos.get(i).topActivity.getPackageName().equals(context.getPackageName()) )
        		bfound = true ;
        
        // Only when no task matched is the file renamed back and the alarm stopped.
        if ( !bfound )
        {   
        	onChangeObbName(context, true) ;
        	onStopPeriodicEvent(context) ;
        }
	}	
	
    /**
     * FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 0, so calling this
     * again re-arms the same alarm. The first beat fires immediately, then about every 3000 ms,
     * and ELAPSED_REALTIME_WAKEUP wakes the device for it.
     */
    public static void onStartPeriodicEvent( Context context )
    {
        // Create a new PendingIntent and add it to the AlarmManager
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        
        Intent alarmIntent = new Intent(context, AMGPeriodicReceiver.class);
        alarmIntent.setAction(PERIODIC_INTENT_ACTION);
        
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), 
        		1000 * 3, pendingIntent);
    }	
    
    /**
     * Rebuilds the same component, action and request code as onStartPeriodicEvent, so the
     * PendingIntent compares equal and cancel removes that alarm.
     */
    private static void onStopPeriodicEvent( Context context )
    {
    	// Get the AlarmManager service
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        
        Intent alarmIntent = new Intent(context, AMGPeriodicReceiver.class);
        alarmIntent.setAction(PERIODIC_INTENT_ACTION);
        
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
        
        alarmManager.cancel(pendingIntent);
    }
    
    /**
     * Builds two names, main.<original>.<package>.obb and main.<versionCode>.<package>.obb. With
     * brevert false it renames original to current, and with true current back to original.
     * Failures are only logged.
     */
    static void onChangeObbName( Context context, boolean brevert )
    {
    	Log.d("soultaker", "Start Change Obb Name");
        
        // Stays 0 if the package lookup fails.
        int nVersionCode = 0 ;
    	PackageManager manager = context.getPackageManager();
        
        try {
			PackageInfo packInfo = manager.getPackageInfo(context.getPackageName(), 0);
			nVersionCode = packInfo.versionCode; 
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
        
        Log.d("soultaker","VersionCode : " + nVersionCode) ;
        
        String dirpath = Environment.getExternalStorageDirectory().getAbsolutePath();
        dirpath += "/Android/obb/" + context.getPackageName() ;
        Log.d("soultaker", dirpath) ;
        
        // Defaults to versionCode, so when meta-data can't be read the two names are equal and
        // nothing is renamed.
        int obbOrginVersion = nVersionCode;
        
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			// Bundle.getInt yields 0 when the key is absent. A null metaData throws
			// NullPointerException, which is caught below and keeps the default.
			obbOrginVersion = bundle.getInt("obbOriginalVersion");		
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("OBB", "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
        	Log.e("OBB", "Failed to load meta-data, NullPointer: " + e.getMessage());
        }
		
        String orgName = "main." + obbOrginVersion + "." + context.getPackageName() + ".obb";
        String changeName = "main." + nVersionCode + "." + context.getPackageName() + ".obb";
                
        Log.d("soultaker", "Change Name : " + changeName) ;
        
        // Example: versionCode 12 and obbOriginalVersion 10 give main.10 and main.12. A forward
        // call renames 10 to 12, and a revert renames 12 to 10.
        if (!changeName.equals(orgName)) {
			File filePre = new File(dirpath, (brevert ? changeName : orgName));
			File fileNow = new File(dirpath, (brevert ? orgName : changeName));
			// If the source name is missing nothing happens, which covers a file that was already
			// renamed.
			if (filePre.exists()) {
				if (filePre.renameTo(fileNow)) {
					Log.d("soultaker", "Changed obb");
				}
			} 
		}
        
        Log.d("soultaker", "Complete Change obb");
    }

}
