/*
 * Static helpers for the native side: device, locale, storage-path, account, network and
 * push-registration queries, plus pass-throughs to AMGUtil for saved data, ciphers and progress
 * dialogs. Init must run first, since most methods read the activity it stores in mAct. Init also
 * caches the language and country code and starts NetworkStatusListener, whose flags
 * CheckNetworkIsOn reads. Push registration results reach AMG.UnitySendMessage through
 * NotifyPushAlarmState.
 */
package com.calreto.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Patterns;

import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.util.Locale;
import java.util.regex.Pattern;

import net.calreto.soulheart.AMG;

public class AMGNativeWrapper 
{
	static Activity mAct;
	
	protected static String mLanguage	= null;
	protected static String mCountryCode= null;
	protected static Handler mMsgHandler = null;
	
	/**
	 * On a second call the cached country code is kept, because getCountryCode returns
	 * mCountryCode once it is set.
	 */
	public static void Init(Activity a, Handler handler)
	{
		mAct = a;
		
		Locale sysLocale = mAct.getResources().getConfiguration().locale;
		mLanguage = sysLocale.getLanguage();
		mCountryCode = getCountryCode();
		mMsgHandler = handler;	
		// Keeps the flags that CheckNetworkIsOn reads; the handler, when one is given, hears each change.
		NetworkStatusListener.start(a.getApplicationContext(), (handler != null) ? handler : new Handler(), 0);
	}
	
	/**
	 * Skipped when AMGUtil.IsAmazonDevice reports true. An empty registration ID starts a
	 * registration request, while an existing one is reported at once as state 1. Exceptions from
	 * the device and manifest checks are logged and swallowed.
	 */
	public static void registerPushAlarm() {
		if (AMGUtil.IsAmazonDevice() == false)
		{
			try {
				GCMRegistrar.checkDevice(mAct);
				GCMRegistrar.checkManifest(mAct);
				final String regId = GCMRegistrar.getRegistrationId(mAct);
				
				Log.d("GCM", "registerPushAlarm : regid " + regId);
				
				if ("".equals(regId)) {
					GCMRegistrar.register(mAct, "YOUR_GCM_SENDER_ID");
				} else {
					NotifyPushAlarmState(1, regId);
				}
			} 
			catch (Exception e) {
				Log.d("GCM", "Exception occurred during registering GCM : activity " + mAct.toString() + ", error " + e.toString());
			} 
		}
	}
	
	public static void unRegisterPushAlarm() {
		if (AMGUtil.IsAmazonDevice() == false)
		{
			try {
				GCMRegistrar.getRegistrationId(mAct);
				GCMRegistrar.unregister(mAct);
			} 
			catch (Exception e) {
				Log.d("schoolrun", "Exception occurred during unregistering GCM");
			}
		}
	}
	
	/**
	 * Returns "" when the registration lookup is skipped.
	 */
	public static String GetPushDeviceId()
	{
		String regId = "";
		
		if (AMGUtil.IsAmazonDevice() == false)
		{
			regId = GCMRegistrar.getRegistrationId(mAct);
		}
		
		return regId;
	}
	
	/** 
	 * Save/Load Data
	 */
	public static void ClearPrefData(String FileName)
	{
		AMGUtil.ClearPrefData(FileName);
	}
	
	public static void SaveData(String FileName, String ParamName, String Data, boolean bEncrypt)
	{
		AMGUtil.SaveData(FileName, ParamName, Data, bEncrypt);
	}
	
	/**
	 * A missing value comes back as "" rather than null.
	 */
	public static String LoadData(String FileName, String ParamName, boolean bDecrypt)
	{
		String result = AMGUtil.LoadData(FileName, ParamName, bDecrypt);
		if(result == null)
			result ="";
		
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
	
	/**
	 * A null result becomes "", so callers never receive null.
	 */
	public static String DeCrypteString(String Input)
	{
		String result = AMGUtil.DeCryptString(Input);
		if(result == null)
			result ="";
		
		return result;
	}
	
	/**
	 * Version name "1.2" gives "V 1.2(U+)"; if the package lookup fails, the result is just "V".
	 */
	public static String CallAppVersionInfo()
    {
		String result = "V";
		
		try
		{
			PackageInfo pinfo = mAct.getPackageManager().getPackageInfo(mAct.getPackageName(), 0);
			
			String verName = pinfo.versionName;
			
			result = "V " + verName + "(U+)";
		}
		catch(PackageManager.NameNotFoundException e)
		{
			
		}
		
		return result;
    }
	
	    
    /**
     * Null until Init runs; it holds the activity's locale language, not the default locale's.
     */
    public static String GetLanguage()
    {
    	return mLanguage;
    }
    
    /**
     * Falls back to the package name itself when the package lookup fails.
     */
    public static String getResourceDir()
    {
    	PackageManager pm = mAct.getPackageManager();
		String path = mAct.getPackageName();
		try
		{
			PackageInfo pinfo = pm.getPackageInfo(path, 0);
			path = pinfo.applicationInfo.dataDir;
		}catch(PackageManager.NameNotFoundException e){}
		
		return path;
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
		AssetManager am = mAct.getAssets();
		
		boolean success = true;
        try
        {
        	// Only existence matters: the asset is opened as a probe and closed at once, and any
        	// exception means it is missing.
			am.open(szFile).close();
        }
        catch (Exception e)
        {
        	success = false;
        }
           
        return success;
	}
	
	/**
	 * mkdirs also creates missing parents, and its result is not checked.
	 */
	public static void CreateDirectory(String dir) 
	{
		File outDir = new File(dir);
		if(!outDir.exists()) 
		{
			outDir.mkdirs();
		}
	}

	/**
	 * The path always ends in "/"; when getFilesDir returns null, it is built from the package
	 * name.
	 */
	public static String getInternalPathJNI()
	{
		File fpi = mAct.getFilesDir();

		String path = null;
		if(fpi == null) 
		{
			path = "/data/data/" + mAct.getPackageName() + "/files/";					
		} 
		else 
		{
			path = fpi.getAbsolutePath() + "/";
		}

		return path;
	}

	/**
	 * If the storage root is "/sdcard" and getExternalFilesDir returns null, the result is
	 * "/sdcard/Android/data/<package>/files/". The directory is created before the path is
	 * returned, and the path always ends in "/".
	 */
	public static String getExternalPathJNI()
	{
		String abspath=null;

		abspath = Environment.getExternalStorageDirectory().getAbsolutePath();
		if(abspath == null || abspath.length() == 0) 
		{
			abspath = "/data/data";
		}
		else
		{
			abspath += "/Android/data";
		}

		File fp = mAct.getExternalFilesDir(null);
		String path = null;

		if(fp == null) 
		{
			path = abspath + "/" + mAct.getPackageName() + "/files/";
		} 
		else 
		{
			path = fp.getAbsolutePath() + "/";
		}

		CreateDirectory(path);

		return path;
	}

	/**
	 * Returns "" unless storage is mounted and writable, so a read-only mount also gives "". The
	 * subfolder is created, but the path returned is the downloads folder itself.
	 */
	public static String getDownloadPathJNI()
	{
		String state = Environment.getExternalStorageState();

		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		if (Environment.MEDIA_MOUNTED.equals(state)) 
		{
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} 
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) 
		{
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} 
		else 
		{
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}

		String path = "";

		if(mExternalStorageAvailable && mExternalStorageWriteable)
		{
			File fp = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			path = fp.getAbsolutePath();

			CreateDirectory(path + "/angryblock");
		} 
		
		return path;
	}


	/**
	 * Gives "" when the telephony service is missing or the number is unknown.
	 */
	public static String getPhoneNumberJNI() 
	{
		String pnum = "";

		TelephonyManager tm = (TelephonyManager) mAct.getSystemService(Context.TELEPHONY_SERVICE); 

		if(tm == null) 
		{
			return pnum;
		}

		pnum = tm.getLine1Number();

		if(pnum == null) 
		{
			pnum = "";
		}

		return pnum;
	}


	/**
	 * Accounts of type "com.google" are tried before all other accounts, and the first name that
	 * matches the e-mail pattern wins; "" means none matched.
	 */
	public static String getEmailJNI()
	{
		String email = "";
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;

		Account[] googleaccounts = AccountManager.get(mAct.getApplicationContext()).getAccountsByType("com.google");	        

		for(Account account : googleaccounts)
		{
			if (emailPattern.matcher(account.name).matches()) 
			{                   
				return account.name;
			}
		}

		Account[] allaccounts = AccountManager.get(mAct.getApplicationContext()).getAccounts();
		for(Account account : allaccounts)
		{
			if (emailPattern.matcher(account.name).matches()) 
			{
				return account.name;
			}
		}

		return email;
	}
	
	/**
	 * True when either Wi-Fi or mobile is connected, according to the listener started in Init.
	 */
	public static boolean CheckNetworkIsOn()
	{
		return NetworkStatusListener.mWifiConnected || NetworkStatusListener.mMobileConnected;
	}

	public static void OpenProgressDialog(String caption, String message)
	{
		AMGUtil.OpenProgressDialog(caption, message);
	}
	
	public static void CloseProgressDialog()
	{
		AMGUtil.CloseProgressDialog();
	}
	
	
	/**
	 * If Wi-Fi is off and not already turning on, it is switched on to read the address. It is
	 * switched off again only when connection info was returned.
	 */
	public static String getCurrentMacAddress()
	{
		String macAddress = "";
		WifiManager wfManager = (WifiManager) mAct.getSystemService(Context.WIFI_SERVICE);
		
		if (wfManager != null)
		{			
			boolean turnon = false;
			if(wfManager.isWifiEnabled() == false && wfManager.getWifiState() != WifiManager.WIFI_STATE_ENABLING)
			{
				wfManager.setWifiEnabled(true);
				turnon = true;
			}
			
			WifiInfo wfInfo = wfManager.getConnectionInfo();
			if (wfInfo != null)
			{
				macAddress = wfInfo.getMacAddress();
				if (macAddress == null)
				{
					macAddress = "";
				}
				
				if(turnon)
				{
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
	
	public static String getCurrentIMEI()
	{
		TelephonyManager telephonyManager = (TelephonyManager) mAct.getSystemService(Context.TELEPHONY_SERVICE); 
		
		// A null ID becomes "" and is logged.
		String imei = telephonyManager.getDeviceId();
		if (imei == null)
		{
			imei = "";
			AMGUtil.PrintLog("getCurrentIMEI: Fail to get IMEI");
		}
		
		return imei;
	}

	public static String getOSVersion()
	{
		return Build.VERSION.RELEASE;
	}
	
	public static String getPhoneModel()
	{
		return Build.MODEL;
	}
	
	
	/** 
	 * Push Notify
	 */
	public static void NotifyPushAlarmState(int enabled, String deviceid)
	{
		
		String message = "";
		if(enabled == 1)
		{
			message  = deviceid;
		}
		
		AMG.UnitySendMessage("NotifyPushAlarmState", message);
		
	}
	
	
	/** 
	 * Get Memory size / Available size
	 */
	
	public static long GetTotalInternalMemorySize() 
	{
	    File path = Environment.getDataDirectory();
	    
	    StatFs stat = new StatFs(path.getPath());
	    long blockSize = stat.getBlockSize();
	    long totalBlocks = stat.getBlockCount();
	    return totalBlocks * blockSize;
	}
	
	public static long GetAvailableInternalMemorySize() 
	{
	    File path = Environment.getDataDirectory();
	    StatFs stat = new StatFs(path.getPath());
	    long blockSize = stat.getBlockSize();
	    long availableBlocks = stat.getAvailableBlocks();
	    return availableBlocks * blockSize;
	}

	/**
	 * Returns -1 when external storage is not mounted.
	 */
	public static long GetTotalExternalMemorySize()
	{
		long totalExternalStorage = -1;
		
		if(IsExternalMemoryAvailable())
		{
		    File path = Environment.getExternalStorageDirectory();
		    StatFs stat = new StatFs(path.getPath());
		    long blockSize = stat.getBlockSize();
		    long totalBlocks = stat.getBlockCount();
		    totalExternalStorage = totalBlocks * blockSize;
		}
		
	    return totalExternalStorage;
	}

	public static long GetAvailableExternalMemorySize()
	{
		long freeExternalStorage = -1;
		
		if(IsExternalMemoryAvailable())
		{
		    File path = Environment.getExternalStorageDirectory();
		    StatFs stat = new StatFs(path.getPath());
		    long blockSize = stat.getBlockSize();
		    long availableBlocks = stat.getAvailableBlocks();
		    freeExternalStorage = availableBlocks * blockSize;
		}
		
		
	    return freeExternalStorage;
	}

	/**
	 * Only MEDIA_MOUNTED counts, so a read-only mount reports false.
	 */
	private static boolean IsExternalMemoryAvailable()
	{
	    String state = Environment.getExternalStorageState();

	    return state.equals(Environment.MEDIA_MOUNTED);
	}	
	
	//-------------------------
	public static String getCountryCode()
	{
		if( mCountryCode != null)
			return mCountryCode;
		
		TelephonyManager tm = (TelephonyManager) mAct.getSystemService(Context.TELEPHONY_SERVICE); 
		if(tm != null)
		{
			String tmCountryCode = tm.getSimCountryIso();
			if(tmCountryCode.length() != 0)
				return tmCountryCode.toLowerCase();
		}
		
		return Locale.getDefault().getCountry().toLowerCase();
	}
	
	/**
	 * Reads the default locale each time, so it can differ from mLanguage, which was taken from
	 * the activity's configuration at Init.
	 */
	public static String getLanguageCode()
	{
		return Locale.getDefault().getLanguage().toLowerCase();
	}
}
