/*
 * Static bridge between a Unity game and Android services. Unity calls the static methods, and
 * results go back through UnitySendMessage, which adds a prefix to the method name and targets the
 * AMGAndroidManager object. onCreate builds the shared static state: the backup and alarm managers
 * and, outside the T store and Amazon devices, the purchase bridge and the Play Games wrapper. The
 * other lifecycle methods forward activity events to those objects. Local alarms are scheduled
 * through AlarmManager, delivered to AMGAlarmReceiver, and kept in a map keyed by index so they
 * can be cancelled one at a time or all together.
 */
package net.calreto.soulheart;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.backup.BackupManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.calreto.gpg.AMGGPGWrapper;
import com.calreto.iap.AMGInAppBridge;
import com.calreto.util.AMGFlurryAgent;
import com.calreto.util.AMGNativeWrapper;
import com.calreto.util.AMGUtil;
import com.google.android.gms.games.Games;
import com.unity3d.player.UnityPlayer;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

public class AMG implements AMGGPGWrapper.GPGSignResultListener  {
	
	// this object name should be same to Unity object name
	static final String AMG_UNITY_OBJECT = "AMGAndroidManager";
	
	// key value for result
	static final int RC_RESOLVE = 5000;
	/**
	 * Request code for the achievements and leaderboard screens; their results reach
	 * onActivityResult and are passed to the Play Games wrapper.
	 */
	static final int RC_UNUSED = 5001;
	
	/**
	 * Must be set before onCreate. When true, onCreate creates neither the purchase bridge nor the
	 * Play Games wrapper, and StartService reports the market as "tstore" instead of "google".
	 */
	public static boolean mIsTStoreApp = false;  

	public static String TAG = "UnityAMGPlugin";
	public static AMGInAppBridge mIAPHandler = null;
	private static BackupManager mBackupManager = null;
	private static boolean mInited = false;
	private static AlarmManager mAlarmManager = null;
	private static PendingIntent mAlarmPendingIntent = null;
	/**
	 * Stays null on T store builds and Amazon devices; the Play Games methods test it directly or
	 * through GPGIsSigned.
	 */
	private static AMGGPGWrapper mGPG = null;
	private static AMG mAmgInstance = null;
	private static Activity mAct = null;
	
	/**
	 * Empty until SetVersionType receives one of the codes 0 to 3.
	 */
	public static String mVersionTypeTag = "";
    	
	// local alarm list for cancel later
	static HashMap<Integer,PendingIntent> mPendingAlarmIntents = new HashMap<Integer,PendingIntent>();

	protected AMG() {
		// Each construction replaces the stored instance; onCreate creates one to act as the
		// sign-in listener.
		mAmgInstance = this;
	}
	
	/** Instance of unity activity */
	static Activity getUnityActivity()
	{
		// Used as the context for alarm intents and as the activity that launches the Play Games
		// screens.
		return UnityPlayer.currentActivity;
	}
	
    public static void onCreate(Activity act) 
    {
    	if ( mInited )
    	{
    		Log.e(TAG,"AMG::onCreate - already inited");
    		return;
    	}
    	
		mAct = act;
		
		Log.e(TAG,"AMG::onCreate");

		AMGUtil.Init(act, TAG, "battlesword.default");

		AMGNativeWrapper.Init(act, null);

		AMGUtil.InstallShortcut(act);
		
		mBackupManager = new BackupManager(act);
		
		mAlarmManager = (AlarmManager) act.getSystemService(Activity.ALARM_SERVICE);

		// On T store builds or Amazon devices the purchase bridge and the Play Games wrapper stay
		// null, so the purchase methods and the Play Games instance calls do nothing.
		if ( mIsTStoreApp == false && !AMGUtil.IsAmazonDevice() ) {
	    	mIAPHandler = new AMGInAppBridge(act,act.getApplicationContext());
			mGPG = new AMGGPGWrapper();
			// The new AMG is the listener that receives the sign-in callbacks and forwards them to
			// Unity.
			mGPG.onCreate(act,new AMG());
		}
    }
    public static void onCreate2(Bundle savedInstanceState) {
    }	
    
    public static void onActivityResult(int request,int response,Intent data) {
    	// The purchase bridge only sees results for its purchase request code, while the Play
    	// Games wrapper receives every result, including RC_UNUSED.
    	if( (mIAPHandler!=null) && (request == AMGInAppBridge.ACTIVITY_PURCHASE) ) 
    		mIAPHandler.doActivityResult(request,response,data);
    	
    	 if ( mGPG != null ) mGPG.onActivityResult(request,response,data);
    }

    public static void onStart() {
        AMGFlurryAgent.onStartSession(mAct);
    }
    public static void onStop() {
        if ( mGPG != null ) mGPG.onStop();
        AMGFlurryAgent.onEndSession(mAct);
    }
    public static void onPause() {
    }
    public static void onResume() {
    	// Returning to the game drops every pending local alarm, so alarms set while the game was
    	// running are cancelled when the player comes back.
    	CancelAllLocalAlarms();
    }
    public static void onDestroy() {
        if (mIAPHandler != null) {
            mIAPHandler.StopIAPService();
        }
        // Clearing the handler makes any later InitBillingService, ConfirmPurchase or PurchaseItem
        // call a no-op.
        mIAPHandler = null;
        Log.e(TAG, "UnityAMGActivity - onDestroy");
    }
    
    public static void onWindowFocusChanged(boolean hasFocus) {
    }

    public static void SetVersionType(int verType)
    {
    	// Codes outside 0 to 3 leave the previous tag unchanged, and that previous tag is still
    	// forwarded to the Play Games wrapper.
    	switch ( verType )
    	{
    		case 0:
    			mVersionTypeTag = "Live";
    			break;
    		case 1:
    			mVersionTypeTag = "QA";
    			break;
    		case 2:
    			mVersionTypeTag = "Test";
    			break;
    		case 3:
    			mVersionTypeTag = "Dev";
    			break;
    	}
    	if (mGPG != null) mGPG.SetVersionTag(mVersionTypeTag);
    }
    
    public static void StartService() {

    	String email; 
    	String phoneno;
    	
    	email = AMGNativeWrapper.getEmailJNI();
    	// An empty email, phone number, language or country code is not sent to Unity at all; the
    	// market type is always sent.
    	if(!email.equals("")){
    		UnitySendMessage("NotifyEmailAddress", email);
    	}

    	phoneno = AMGNativeWrapper.getPhoneNumberJNI();
    	if(!phoneno.equals("")){
    		UnitySendMessage("NotifyPhoneNumber", phoneno);
    	}
    	if(mIsTStoreApp)
    		UnitySendMessage("NotifyMarketType", "tstore");
    	else
    		UnitySendMessage("NotifyMarketType", "google");
    	
    	
        String lnCode = AMGNativeWrapper.getLanguageCode();
        Log.e("soultaker", "LanguageCode : "+ lnCode);
    	if(!lnCode.equals("")){
    		UnitySendMessage("NotifyLanguageCode", lnCode);
    	}
    	
    	String cnCode = AMGNativeWrapper.getCountryCode();
    	Log.e("soultaker", "CountryCode : "+ cnCode);
    	if(!cnCode.equals("")){
    		UnitySendMessage("NotifyISOCountryCode", cnCode);
    	}
    		

    	Log.e(TAG, "StartService - done");
    }

    public static void UpdateDeviceCapacity()
    {
    	long aTotalSize[] = new long[4];
    	
    	aTotalSize[0] = AMGNativeWrapper.GetTotalInternalMemorySize();
    	aTotalSize[1] = AMGNativeWrapper.GetAvailableInternalMemorySize();
    	aTotalSize[2] = AMGNativeWrapper.GetTotalExternalMemorySize();
    	aTotalSize[3] = AMGNativeWrapper.GetAvailableExternalMemorySize();
    	
    	// Four slash-separated numbers: internal total, internal available, external total,
    	// external available; for example 32000/12000/64000/500.
    	String msg = String.format("%d/%d/%d/%d",aTotalSize[0],aTotalSize[1],aTotalSize[2],aTotalSize[3]);
		UnitySendMessage("NotifyDeviceCapacity",msg);
    }
    
    public static void UnitySendMessage(String methodname,String msg) {
    	// For example "NotifyEmailAddress" is delivered as AMGAndroid_NotifyEmailAddress on the
    	// AMGAndroidManager object.
    	String method_name = "AMGAndroid_" + methodname;
		try {
			UnityPlayer.UnitySendMessage(AMG_UNITY_OBJECT, method_name, msg);
			Log.e(TAG, "UnitySendMessage: message sent " + method_name + ", " + msg );
		} catch (UnsatisfiedLinkError e) {
			Log.e(TAG, "UnitySendMessage: message not send, Unity not initialized" );
		}
		
    }

    public static void RegisterPushAlarm() {
    	AMGNativeWrapper.registerPushAlarm();
    }

    public static void UnregisterPushAlarm() {
    	AMGNativeWrapper.unRegisterPushAlarm();
    }
    
    public static void SetLocalAlarm(int index, int remainsec, String message, String picture, String soundname,boolean vibrateon)
    {

		// Nulls become empty strings so the sound and picture extras always carry a string.
		if (picture == null) picture = "";
		if (soundname == null) soundname = "";
		
		if ( mAlarmManager != null )
		{
	    	Intent intent = new Intent(getUnityActivity(), AMGAlarmReceiver.class);
			intent.putExtra("message", message);
			intent.putExtra("sound", soundname);
			intent.putExtra("vibrate", vibrateon);
			
			// bigpicture 포함하여 보내기
			if ( picture != "" ) intent.putExtra("bigPicture", picture);
	    	
			// The index is the request code, so each index has its own PendingIntent;
			// FLAG_CANCEL_CURRENT replaces an earlier alarm with the same index and its extras.
			PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(getUnityActivity(), index, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			// The trigger time is now plus remainsec seconds, so remainsec 60 fires about a minute
			// later; RTC_WAKEUP wakes the device for it.
			calendar.add(Calendar.SECOND, remainsec);
			mAlarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmPendingIntent);
			// Stored so that CancelLocalAlarm and CancelAllLocalAlarms can reach the same
			// PendingIntent later.
			mPendingAlarmIntents.put(index, alarmPendingIntent);
			
	    	Log.e(TAG, "AMG::SetLocalAlarm - index " + index + ", remainsec " + remainsec + ", message = " + message);
		}
    	
    }
    public static void CancelLocalAlarm(int index)
    {
		if ( mAlarmManager != null )
		{
			PendingIntent pi = mPendingAlarmIntents.get(index);
			// Indices that were never set, or were already cancelled, are ignored.
			if ( pi != null )
			{
				mAlarmManager.cancel(pi);
				mPendingAlarmIntents.remove(index);
			}
		}
    }
    public static void CancelAllLocalAlarms()
    {

		if ( mAlarmManager != null )
		{
			Iterator<Integer> iter = mPendingAlarmIntents.keySet().iterator();
		    while (iter.hasNext()) {
		        int key = iter.next();
		        PendingIntent pi = mPendingAlarmIntents.get(key);
		        mAlarmManager.cancel(pi);
		    }
		    // The map is cleared only after the loop, so it is not changed while its key iterator
		    // is in use.
		    mPendingAlarmIntents.clear();
		}
    }


    public static void InitBillingService(String base64EncodedPublicKey){
    	Log.e(TAG, "InitBillingService");
    	if(mIAPHandler != null)
    		AMGInAppBridge.InitBillingService(base64EncodedPublicKey);
    	Log.e(TAG, "done");
    }
    public static void ConfirmPurchase(String ItemID){
    	if(mIAPHandler!=null)
    		AMGInAppBridge.ConfirmInAppOk(ItemID);
    }
    public static void CloseInApp(){
    }
    public static void PurchaseItem(int TransactionID, String ItemID){
    	if(mIAPHandler!=null)
    		AMGInAppBridge.ItemPurchase(TransactionID, ItemID);
    }
    
    public static void PurchaseTStoreItem(String productId,String productName,int productPrice){
    }

	public static void GPGSignIn() {
		if ( mGPG != null )
		{
			mGPG.beginUserInitiatedSignIn();
		}
	}
	public static void GPGSignOut() {
		if ( mGPG != null )
		{
			mGPG.signOut();
		}
	}
	public static boolean GPGIsSigned() {
		if ( mGPG != null )
		{
			return mGPG.isSignedIn();
		}
		return false;
	}
	public static void GPGUnlockAchievement(String name) {
		// GPGIsSigned returns false when mGPG is null, so mGPG is dereferenced only when an
		// instance exists.
		if ( GPGIsSigned() )
		{
			Games.Achievements.unlock(mGPG.getApiClient(), name);
		}
		else
		{
			PrintGPGError("GPGUnlockAchievement");
		}
	}
	public static void GPGAddAchievementScore(String name,int addscore) {
		if ( GPGIsSigned() )
		{
			Games.Achievements.increment(mGPG.getApiClient(), name, addscore);
		}
		else
		{
			PrintGPGError("GPGAddAchievementScore");
		}
	}
	public static void GPGSubmitLeaderBoardScore(String name,int score) {
		if ( GPGIsSigned() )
		{
			Games.Leaderboards.submitScore(mGPG.getApiClient(), name, score);
		}
		else
		{
			PrintGPGError("GPGSubmitLeaderBoardScore");
		}
	}
	public static void GPGOpenAchievements() {
		if ( GPGIsSigned() )
		{
			// Launched from the Unity activity with RC_UNUSED, so its result goes through
			// onActivityResult to the Play Games wrapper.
			getUnityActivity().startActivityForResult(Games.Achievements.getAchievementsIntent(mGPG.getApiClient()), RC_UNUSED);
		}
		else
		{
			PrintGPGError("GPGOpenAchievements");
		}
	}
	public static void GPGOpenLeaderBoards() {
		if ( GPGIsSigned() )
		{
			getUnityActivity().startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mGPG.getApiClient()),RC_UNUSED);
		}
		else
		{
			PrintGPGError("GPGOpenLeaderBoards");
		}
	}
	// callbacks from AMGGPGWrapper class 
	@Override
	public void onSignInFailed() {
		// Sign-in outcomes reach Unity as NotifyGPGSignResult with "fail" or "success".
		AMGUtil.PrintLog("onSignInFailed: failed");
		UnitySendMessage("NotifyGPGSignResult", "fail");
	}
	/**
	 * Called by the Play Games wrapper, which received this object in onCreate.
	 */
	@Override
	public void onSignInSucceeded() {
		AMGUtil.PrintLog("onSignInSucceeded: success");
		UnitySendMessage("NotifyGPGSignResult", "success");
	}
	public static void PrintGPGError(String where)
	{
		AMGUtil.PrintLogError(where+": not signed or no GPG object " + mGPG);
	}
	
	public static boolean IsOnline()
	{
		return SoulTakerActivity.get().IsOnline();
	}
	
	// sums the decimal char codes of the Base64 SHA-1 signature digest, taken two at a time
	public static int GetSignValue()
	{
		// Returned unchanged if the package lookup or SHA-1 is unavailable, because both
		// exceptions are caught silently.
		int sign_value = 1;
		try {
			// Every signing certificate is hashed, but sign_value is overwritten on each pass, so
			// only the last signature's sum is returned.
			PackageInfo pinfo = SoulTakerActivity.get().getPackageManager().getPackageInfo(SoulTakerActivity.get().getPackageName(), PackageManager.GET_SIGNATURES);
			Signature[] signs = pinfo.signatures;
			for(Signature sign : signs) {
				MessageDigest md = MessageDigest.getInstance("SHA-1");
				md.update(sign.toByteArray());
				String hashcode = Base64.encodeToString(md.digest(), Base64.DEFAULT);
				StringBuffer sb = new StringBuffer();

				int value=0;
				int count=0;
				// Each character's decimal code is appended as text, and every second character
				// the two concatenated codes are parsed and added; 'A' (65) followed by 'b' (98)
				// adds 6598.
				for(int i = 0 ; i < hashcode.toCharArray().length ; i++){
					int data = hashcode.toCharArray()[i];
					sb.append(data);
					if(count < 1) {
						count++;
						continue;
					} else {
						value += Integer.parseInt(sb.toString());
						sb = new StringBuffer();
						count=0;
					}
				}

				// Base64.DEFAULT ends the text with a line break, so a 20-byte digest gives 29
				// characters: fourteen pairs are summed and the odd last character's code is
				// parsed here.
				int last_value = Integer.parseInt(sb.toString());

				sign_value = value + last_value;
			}
		} catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
		}

		return  sign_value;
	}
	 
	/**
	 * Each byte becomes two lowercase hex digits, high nibble first; the loop body runs twice per
	 * byte, so 0x3A gives "3a".
	 */
	private static String convertToHex(byte[] data) { 
	    StringBuffer buf = new StringBuffer(); 
	    for (int i = 0; i < data.length; i++) { 
	        int halfbyte = (data[i] >>> 4) & 0x0F; 
	        int two_halfs = 0; 
	        do { 
	            if ((0 <= halfbyte) && (halfbyte <= 9)) 
	                buf.append((char) ('0' + halfbyte)); 
	            else 
	                buf.append((char) ('a' + (halfbyte - 10))); 
	            halfbyte = data[i] & 0x0F; 
	        } while(two_halfs++ < 1); 
	    } 
	    return buf.toString(); 
	} 

	public static String loadAccount(){
		return AMGGPGWrapper.loadAccount();
	}

	public static void saveAccount(String account, String id)
	{
		// The account is stored only while signed in; otherwise the attempt is just logged.
		if ( GPGIsSigned() )
		{
			AMGGPGWrapper.setAccount(account, id);
		}
		else
		{
			PrintGPGError("saveAccount");
		}
	}

	public static void ToggleGPGAccountSync() {
		AMGGPGWrapper.toggleSyncAccount();
	}
	public static int getGPGAccountSync() {
		return AMGGPGWrapper.getSyncAccount();
	}
	
	public static void setGPGSyncMode(boolean syncmode) {
		AMGGPGWrapper.setSyncAccount(syncmode);
	}

	public static void SetImmersiveModeByUnity(boolean val){

		}

	// static methodes for excuting other func of AMGNativeWrapper
	public static String GetMacAddress() {
		return AMGNativeWrapper.getCurrentMacAddress();
	}
	public static String GetEmailAddress() {
		return AMGNativeWrapper.getEmailJNI();
	}

	public static String GetPhoneNo() {
		return AMGNativeWrapper.getPhoneNumberJNI();
	}
	public static String GetPhoneModel() {
		return AMGNativeWrapper.getPhoneModel();
	}
		
}
