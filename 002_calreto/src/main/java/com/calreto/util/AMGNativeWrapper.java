/*
 * Static entry points called from the game engine side, all working on the Activity and Handler
 * stored by Init, so Init must run before any method that touches mAct. Text commands from SendMsg
 * become AMGMsg codes on the Handler. Push registration state goes back through
 * UnityPlayer.UnitySendMessage to the "AMGAndroidManager" object. Storage and crypto calls pass
 * straight to AMGUtil, with null string results turned into "", and the remaining methods read
 * device, package and storage facts.
 */
package com.calreto.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Patterns;

import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

public class AMGNativeWrapper
{	
    static Activity mAct;
    /**
     * Language code of the system locale captured once at Init, for example "en"; it stays null
     * until Init runs and does not follow later locale changes.
     */
    protected static String mLanguage = null;
    protected static Handler mMsgHandler = null;
    public static final int IMAGE_PICKER_SELECT_REQUESTCODE = 840058215;
    public static final int IMAGE_PICKER_CAPTURE_REQUESTCODE = 840058216;
    private static boolean  mbPickImageAsJpeg = true;
    private static Uri imageFileCaptureUri;	// Image Capture Uri

    public static void Init(Activity act, Handler msghandler) 
    {
    	mAct = act;
        Locale sysLocale = act.getResources().getConfiguration().locale;
        mLanguage = sysLocale.getLanguage();
        mMsgHandler = msghandler;
    }
    
    ////////////////////////////////////
    public static void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	
    }
    
    /**
     * Filled on the first SendMsg call; it maps the first word of a command to an AMGMsg code.
     */
    protected static HashMap<String, Integer> mMsgMap = new HashMap<String, Integer>(); 
    
	public static void SendMsg(String msgtype)
	{
		Log.d("schoolrun", "SendMsg: message = " + msgtype);
	    // The first space-separated word selects the code, and the whole string travels as msg.obj
	    // so the handler can read any arguments; for example "goto_market" gives tokens[0]
	    // "goto_market", which maps to HANDLER_OPEN_MARKET (100024).
	    String[] tokens = msgtype.split(" ");

	    // Filled only while empty, so the table is built once and reused by later calls.
	    if(mMsgMap.size() == 0)
	    {
	    	mMsgMap.put("goto_market", AMGMsg.HANDLER_OPEN_MARKET);
	        mMsgMap.put("open_url", AMGMsg.HANDLER_OPEN_URL);
	        mMsgMap.put("kakao_login", AMGMsg.HANDLER_SHOW_KATOK_LOGIN);
	        mMsgMap.put("kakao_logout", AMGMsg.HANDLER_KATOK_LOGOUT);
	        mMsgMap.put("kakao_unregister", AMGMsg.HANDLER_KATOK_UNREGISTER);
	        mMsgMap.put("iap_confirm_fail", AMGMsg.HANDLER_CONFIRM_FAIL);
	    }

	    Message msg = new Message();
	    msg.what = mMsgMap.get(tokens[0]);
	    msg.obj = msgtype;

	    // Without a handler from Init, the message is built and then dropped.
	    if(mMsgHandler != null) {
	    	mMsgHandler.sendMessage(msg);
	    }
	}
	
	public static void SetStore(String Store)
	{
	}
	
	//////////////// Push Alarm ///////////////
	  
	// For Google Cloud Messaging		
	public static void registerPushAlarm()
	{
		// checkDevice and checkManifest can throw when the device or manifest cannot use GCM; any
		// exception is logged and registration is skipped.
		try {
			GCMRegistrar.checkDevice(mAct);
			GCMRegistrar.checkManifest(mAct);			
			String regId = GCMRegistrar.getRegistrationId(mAct); 
			// An empty id means the device is not registered yet, so registration is started and
			// the new id is not reported from here; an existing id is reported at once with state
			// 1.
			if ("".equals(regId)) {
				GCMRegistrar.register(mAct, new String[]{"YOUR_GCM_SENDER_ID"});
			} else {
				NotifyPushAlarmState(1, regId);
			}
		} catch (Exception e) {
			Log.d("GCM", "Exception occurred during registering GCM : " + e.toString());
		}
	}

	public static void unRegisterPushAlarm()
	{
		try {
			GCMRegistrar.getRegistrationId(mAct);
			GCMRegistrar.unregister(mAct);
		} catch (Exception e) {
			Log.d("schoolrun", "Exception occurred during unregistering GCM");
		}		
	}
	
	public static String GetPushDeviceId()
	{
		String regId = GCMRegistrar.getRegistrationId(mAct);
		return regId;
	}

	public static void NotifyPushAlarmState(int enabled, String deviceid) {
		// Sent as "<enabled>&<id>"; for example 1 and "abc" give "1&abc".
		String message = String.format("%d&%s", enabled, deviceid);
	    UnityPlayer.UnitySendMessage("AMGAndroidManager", "NotifyPushAlarmState", message);	   
	}
	
	
	///////////// Android Manager Wrapper //////////////
    public static void ClearPrefData(String FileName)
    {
    	AMGUtil.ClearPrefData(FileName);
    }
    
    public static void SaveData(String FileName, String ParamName, String Data, boolean bEncrypt)
    {
		AMGUtil.SaveData(FileName, ParamName, Data, bEncrypt);
	}    
    
    public static String LoadData(String FileName, String ParamName, boolean bDecrypt)
    {
    	// Null from storage becomes "", so the engine side always receives a string.
    	String result = AMGUtil.LoadData(FileName, ParamName, bDecrypt);
    	if (result == null)
    		return "";
    	return result;
    }
    
    public static void SaveDataInt(String FileName, String ParamName, int nparam)
    {
		AMGUtil.SaveDataInt(FileName, ParamName, nparam);
	}  
    
    public static int LoadDataInt(String FileName, String ParamName)
    {
    	return AMGUtil.LoadDataInt(FileName, ParamName);
    }
    
    public static void SetCypherKey(String key)
    {
    	AMGUtil.SetCypherKey(key);
    }
    
	public static String EnCrypteString(String Input)
	{
		return AMGUtil.EnCryptString(Input);
	}    
	
	public static String DeCrypteString(String Input)
	{
		String decryptString = AMGUtil.DeCryptString(Input);
		if (decryptString == null)
            return "";
		return decryptString;
	} 
	
	public static String CallAppVersionInfo()
	{
		// Stays plain "V" if the package lookup fails; otherwise versionName "1.2" gives "V
		// 1.2(U+)".
		String ret = "V";
		try {
			PackageInfo i = mAct.getPackageManager().getPackageInfo(mAct.getPackageName(), 0);
			ret = "V " + i.versionName + "(U+)";
		}
		catch (PackageManager.NameNotFoundException e) { }
		return ret;
	}    

	public static String GetLanguage() 
	{ 
		return mLanguage;
	}
	
	public static String getResourceDir()
	{
		PackageManager pm = mAct.getPackageManager();
		String packageName = mAct.getPackageName();
		int flags = 0;
		try {
			PackageInfo packageInfo = pm.getPackageInfo(packageName, flags);
			// Returns the app's data directory, or the package name itself when the lookup fails.
			packageName = packageInfo.applicationInfo.dataDir;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return packageName;
	}
	
	public static String getPackageNameJNI()
	{
		return mAct.getPackageName();
	}

	public static String getApkPathJNI()
	{
		return AMGUtil.GetAPKPath();
	}
	
	public static boolean FileExistsJNI(String szFile)
	{
		try {
			// Checks the APK assets, not the file system: the path is relative to the assets
			// folder, and any failure to open counts as missing.
			mAct.getAssets().open(szFile).close();
			return true;
		} catch (Exception e) {
			return false;
		} 
	}
	
	public static void CreateDirectory(String dir)
	{
		File outDir = new File(dir);
		// Creates missing parent directories too; an existing path is left as it is.
		if(!outDir.exists()) outDir.mkdirs();
	}

	public static String getInternalPathJNI()
	{
		String path = "";
		File fpi = mAct.getFilesDir();
		// Both branches end in "/", so callers can append a file name directly.
		if (fpi == null) {
			path = "/data/data/" + mAct.getPackageName() + "/files/";
		} else {
			path = fpi.getAbsolutePath() + "/";
		}
		return path;
	}
	
	public static String getExternalPathJNI()
	{
		String abspath = Environment.getExternalStorageDirectory().getAbsolutePath();
		// This prefix is used only when getExternalFilesDir gives null; for package com.x the
		// fallback becomes <storage>/Android/data/com.x/files/.
		if (abspath == null || abspath.length() == 0) {
			abspath = "/data/data";
		} else {
			abspath += "/Android/data";
		}
		String path = "";
		File fp = mAct.getExternalFilesDir(null);
		if (fp == null) {
			path = abspath + "/" + mAct.getPackageName() + "/files/";
		} else {
			path = fp.getAbsolutePath() + "/";
		}
		// The directory is created before returning so callers can write into it at once.
		CreateDirectory(path);
		return path;
	}

	public static String getDownloadPathJNI()
	{
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    // We can read and write the media
			mExternalStorageWriteable = true;
			mExternalStorageAvailable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		    // We can only read the media
		    mExternalStorageAvailable = true;
		    mExternalStorageWriteable = false;
		} else {
		    // Something else is wrong. It may be one of many other states, but all we need
		    //  to know is we can neither read nor write
			mExternalStorageWriteable = false;
		    mExternalStorageAvailable = false;
		}
		
		// Only a mounted, writable volume yields a path; read-only or missing storage returns "".
		// The "angryblock" subfolder is created, but the path returned is the Downloads folder
		// itself.
		if (mExternalStorageAvailable && mExternalStorageWriteable) 
		{
			File fp = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			String path = fp.getAbsolutePath();
			CreateDirectory(path + "/angryblock");
			return path;			
		}
		return "";
	}

	public static String getPhoneNumberJNI()
	{
		TelephonyManager tm = (TelephonyManager)mAct.getSystemService(Context.TELEPHONY_SERVICE);
		if(tm == null)
			return "";
		// getLine1Number can give null when the number is not available; null becomes "".
		String pnum = tm.getLine1Number();
		if(pnum == null)
			return "";
		return pnum;
	}
	
	public static String getEmailJNI()
	{
		Pattern emailPattern = Patterns.EMAIL_ADDRESS; // API level 8+
		// Returns the first account name of this type that matches the email pattern, or "" when
		// none does.
		Account[] accounts = AccountManager.get(mAct.getApplicationContext()).getAccountsByType("com.google");
		for (Account account : accounts) {
		    if (emailPattern.matcher(account.name).matches()) {
		        return account.name;
		    }
		}
		return "";
	}

	
	public static boolean CheckNetworkIsOn()
	{
		// Reads the connection flags kept by NetworkStatusListener; either Wi-Fi or mobile being
		// connected counts as online.
		if( NetworkStatusListener.mWifiConnected ||  NetworkStatusListener.mMobileConnected ) 
			return true;
		return false;
	}

	public static void OpenProgressDialog(String caption, String message)
	{
		AMGUtil.OpenProgressDialog(caption, message);
	}
	
	public static void CloseProgressDialog()
	{
		AMGUtil.CloseProgressDialog();
	}
	
	public static String getCurrentMacAddress() {
		String macAddress = "";
		WifiManager wfManager = (WifiManager)mAct.getSystemService(Context.WIFI_SERVICE);

		if( wfManager != null )
		{
			boolean turnon = false;
			// Wi-Fi is switched on for the read when it is off and not already enabling; turnon
			// records this so it can be switched back off afterwards.
			if(!wfManager.isWifiEnabled() && wfManager.getWifiState() != WifiManager.WIFI_STATE_ENABLING ) {
				wfManager.setWifiEnabled(true);
				turnon = true;
			}
			
			WifiInfo wfInfo = wfManager.getConnectionInfo();
			if( wfInfo != null )
			{	
				macAddress = wfInfo.getMacAddress();
				if(macAddress == null)
					macAddress = "";
				
				if(turnon) { 
					wfManager.setWifiEnabled(false);
				}
			}
		}
		else
		{
			AMGUtil.PrintLog("getCurrentMacAddress: Fail to get WIFI_SERVICE");
		}
		return macAddress;
	}
	
	public static String getCurrentIMEI() {
		TelephonyManager telephonyManager = (TelephonyManager)mAct.getSystemService(Context.TELEPHONY_SERVICE);	
		String imei = telephonyManager.getDeviceId();
		// A null device id gives "" and a log line that appears only in debuggable builds.
		if(imei == null) {
			AMGUtil.PrintLog("getCurrentIMEI: Fail to get IMEI");
			return "";
		}
		return imei;
	}
	
	public static String getOSVersion()
	{
		return Build.VERSION.RELEASE;
	}	

	public static String getPhoneModel() {
		return Build.MODEL;
	}
}
