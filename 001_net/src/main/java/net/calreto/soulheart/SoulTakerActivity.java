/*
 * Main activity, built on AndroidPlugin, that forwards lifecycle events to AMG and manages the OBB
 * file name, a dim wake lock and a restart after long pauses. onCreate and onResume rename the OBB
 * to the current-version name, and onPause renames it back. onCreate also starts the heartbeat in
 * AMGPeriodicReceiver, which reverts the name if the app's tasks disappear. The wake lock is taken
 * on resume, right away or after the user unlocks through UnlockReceiver, and released on pause. A
 * static reference lets other code reach the live instance through get().
 */
package net.calreto.soulheart;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.calreto.util.DialogCallback;
import com.onevcat.uniwebview.AndroidPlugin;

import java.io.File;

public class SoulTakerActivity extends AndroidPlugin
{
	// sleep, pause Activity 에 대한 인 아웃 처리 
	private UnlockReceiver mUnlockReceiver ;
	/**
	 * Milliseconds stamp set on each pause and resume. It is 0 until the first one, so the first
	 * onResume skips the restart check.
	 */
	private long			  mLastSleepTime = 0; 	
		
    /**
     * Assigned in onCreate; get() returns null before that. UnlockReceiver uses it to unregister
     * itself.
     */
    static SoulTakerActivity mSoulTaker = null;
    
    public static SoulTakerActivity get()
    {        
    	return mSoulTaker ;
    }	
    
    /**
     * Static, so it is shared across instances. It is created in onCreate, acquired in resuming()
     * and released in onPause when held.
     */
    protected static PowerManager.WakeLock sWakeLock = null;
    
    public Handler mCommonHandler = new Handler()
    {
		@Override
		public void handleMessage( Message msg )
		{
			switch( msg.what )
			{
			
			}
		}
    };
    
    
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
    	// Runs before super.onCreate, so the file carries the current-version name before the base
    	// class starts.
    	onChangeObbName(false) ;
    	
    	AMGPeriodicReceiver.onStartPeriodicEvent(this) ;
    	
        super.onCreate( savedInstanceState );

        mSoulTaker = this;
        
        PowerManager pm = (PowerManager)SoulTakerActivity.this.getSystemService(Context.POWER_SERVICE);
        // SCREEN_DIM_WAKE_LOCK keeps the screen on, dimmed, while held.
        sWakeLock = pm.newWakeLock( PowerManager.SCREEN_DIM_WAKE_LOCK , "soultakerwakelock");
                
        AMG.onCreate( this );  
        AMG.onCreate2( savedInstanceState );     
              
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );      
        
    }
    
    /**
     * Same naming rule as AMGPeriodicReceiver.onChangeObbName, but on a forward call (brevert
     * false) it reports failures in a dialog. A failed rename shows obb_rename_fail, and a missing
     * source shows obb_not_exist unless the target already exists. Reverts fail silently.
     */
    void onChangeObbName( boolean brevert ) {
        
    	Log.d("soultaker", "Start Change Obb Name");
        
        int nVersionCode = 0 ;
    	PackageManager manager = this.getPackageManager();
        
        try {
			PackageInfo packInfo = manager.getPackageInfo(this.getPackageName(), 0);
			nVersionCode = packInfo.versionCode; 
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
        
        Log.d("soultaker","VersionCode : " + nVersionCode) ;
        
        String dirpath = Environment.getExternalStorageDirectory().getAbsolutePath();
        dirpath += "/Android/obb/" + this.getPackageName() ;
        Log.d("soultaker", dirpath) ;
        
        int obbOrginVersion = nVersionCode;
        
		try {
			ApplicationInfo ai = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			obbOrginVersion = bundle.getInt("obbOriginalVersion");		
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("OBB", "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
        	Log.e("OBB", "Failed to load meta-data, NullPointer: " + e.getMessage());
        }
		
        String orgName = "main." + obbOrginVersion + "." + this.getPackageName() + ".obb";
        String changeName = "main." + nVersionCode + "." + this.getPackageName() + ".obb";
                
        Log.d("soultaker", "Change Name : " + changeName) ;
        
        // Equal names mean no file is checked, so no dialog appears even if the OBB is absent.
        if (!changeName.equals(orgName)) {
			File filePre = new File(dirpath, (brevert ? changeName : orgName));
			File fileNow = new File(dirpath, (brevert ? orgName : changeName));
			if (filePre.exists()) {
				if (filePre.renameTo(fileNow)) {
					Log.d("soultaker", "Changed obb");
				} else if ( !brevert ) {
					openNotifyDialog(R.string.app_name, R.string.obb_rename_fail, R.string.ok, null);
				} 
			} else if (!brevert && !fileNow.exists()) {
				openNotifyDialog(R.string.app_name, R.string.obb_not_exist,	R.string.ok, null);
			}

		}
        
        Log.d("soultaker", "Complete Change obb");
    }    

    @Override
    protected void onDestroy()
    {                        
        super.onDestroy();
    	
    	AMG.onDestroy();    	    	    	
    }   
    

    @Override
    protected void onPause()
    {
    	// Reverts before super.onPause, so the file has the original-version name while the app is
    	// in the background.
    	onChangeObbName(true) ;
    	
        super.onPause(); 
        
        // release() on a lock that is not held throws, hence the isHeld check.
        if( sWakeLock != null && sWakeLock.isHeld() )    
               sWakeLock.release();        
   

        // Start of the background period that onResume measures.
        mLastSleepTime =  System.currentTimeMillis() ;
        AMG.onPause() ;
    }    

    @Override
    protected void onStart()
    {        
        super.onStart();  
        
        AMG.onStart();
    }     
    
    @Override
    protected void onStop()
    {        
        super.onStop();   
        AMG.onStop();
    }     

    @Override
    protected void onResume()
    {      	
    	onChangeObbName(false) ;
        
        // Restart the app when resumed after more than three minutes in the background
        if ( mLastSleepTime != 0 && System.currentTimeMillis() - mLastSleepTime > 180000 )
        {  
	        Intent mStartActivity = new Intent(this, SoulTakerActivity.class);
	        int mPendingIntentId = 2008040199;
	        PendingIntent mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
	        AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
	        // An RTC alarm 100 ms ahead relaunches this activity after System.exit ends the
	        // process. FLAG_CANCEL_CURRENT replaces any pending relaunch with the same id.
	        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
	        System.exit(0);
        }        

        mLastSleepTime =  System.currentTimeMillis() ;
               
       
        super.onResume();     
                         
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // If the keyguard isn't blocking input, the wake lock is taken now. Otherwise it waits for
        // ACTION_USER_PRESENT through UnlockReceiver.
        if (!km.inKeyguardRestrictedInputMode())
        {
        	resuming() ;
        }
        else 
        {
        	IntentFilter unlockReceiverfilter = new IntentFilter(); 
        	unlockReceiverfilter.addAction(Intent.ACTION_USER_PRESENT);
        	mUnlockReceiver = new UnlockReceiver(); 
        	registerReceiver(mUnlockReceiver, unlockReceiverfilter);
        } 
        
        AMG.onResume();           
                
    } 
    
    /**
     * Acquires only when onCreate has created the lock.
     */
    protected void resuming()
    {
    	if( sWakeLock != null )  
        {
        	sWakeLock.acquire();        
        }      
    }
    
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {             
        super.onActivityResult(requestCode, resultCode, data);

        AMG.onActivityResult(requestCode, resultCode, data);
    }
        
    @Override
    public void onWindowFocusChanged( boolean hasFocus )
    {
        super.onWindowFocusChanged( hasFocus );        
    }
    
    private class UnlockReceiver extends BroadcastReceiver
    {            	
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// On the first unlock broadcast it takes the wake lock, unregisters itself through the
			// static instance and clears the field, so it runs once per registration.
			if ( intent.getAction().equals(Intent.ACTION_USER_PRESENT) )
			{
				resuming() ;
				if( mUnlockReceiver != null )
				{ 
					get().unregisterReceiver(mUnlockReceiver) ; 
					mUnlockReceiver = null ; 
				}
			}
			
		}
    }
    
    /**
     * False when there is no active network. True when the active one is connected or connecting.
     */
    public boolean IsOnline()
    {
    	ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo netInfo = cm.getActiveNetworkInfo();
    	if (netInfo != null && netInfo.isConnectedOrConnecting())
    		return true;
    	return false;   	
    }
    
    /**
     * Resolves the three string resource ids, then delegates to the Context overload using this
     * activity.
     */
    public void openNotifyDialog(int title, int msg, int okbtn, final DialogCallback callback )
    {
    	openNotifyDialog(this, 
    			getResources().getString(title), 
    			getResources().getString(msg), 
    			getResources().getString(okbtn), 
    			callback
    			);
    }   
    
    /**
     * One-button dialog. The callback may be null, in which case OK just dismisses the dialog.
     */
    public void openNotifyDialog(Context c, String title, String msg, String okbtn, final DialogCallback callback )
    {
    	Dialog dialog = new AlertDialog.Builder(c)
    	.setTitle( title )
    	.setMessage( msg )
    	.setPositiveButton( okbtn, new DialogInterface.OnClickListener()
    	{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
            {    
				if( callback != null )   				
					callback.onClickOK() ;   				
            }
    	})
    	
    	.create();    	
    	dialog.show();
    }
}
