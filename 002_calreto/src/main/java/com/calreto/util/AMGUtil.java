/*
 * Static helpers shared by the plugin. Init stores the activity, log tag, default preferences file
 * name and debuggable flag that the other methods read, so it must run first. The preference
 * helpers map a null or empty file name to that default and commit each write synchronously, and
 * string values can pass through DesEncrypter keyed by SetCypherKey. The class also provides
 * confirmation dialogs, debug-only logging, a one-time launcher shortcut, a single progress dialog
 * driven on the UI thread, and Handler message helpers.
 */
package com.calreto.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class AMGUtil
{
	private static String mLogTitle;
    private static boolean bIsDebuggable;
    private static Activity mAct;
    /**
     * Default preferences file, replaced by Init; UnityAMGActivity passes "battlesword.default".
     */
    private static String defaultPrefName = "angryblock_javapref"; 

    public static void Init(Activity act, String logtitle, String prefName)
    {
    	mAct = act;
    	mLogTitle = logtitle;
    	defaultPrefName = prefName;
    	// All PrintLog methods check this flag, so builds that are not debuggable log nothing
    	// through them.
    	bIsDebuggable = (0 != ( act.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) ) ;    	    	
    }
    
    public static void confirmExitGame(Context c, final DialogCallback callback)
    {
    	// Exit confirmation with fixed title, message and button texts, passed as they are; the
    	// choice goes to the callback.
    	openConfirmDialog(c, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd",
    			"\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\u03fd\u00f0\u06bd\ufffd\ufffd\u03f1\ufffd?",
    			"\ufffd\ufffd", "\ufffd\u01b4\u03ff\ufffd", callback);
    }
    
    public static void openConfirmDialog(Context c, String title, String msg, String okbtn, String cancelbtn, final DialogCallback callback)    
    {
        Dialog dialog =
        	new AlertDialog.Builder(c)
	        	.setTitle(title)
	        	.setMessage(msg)
	            .setNegativeButton(cancelbtn, new DialogInterface.OnClickListener() {
	                @Override
					public void onClick(DialogInterface dialog, int whichButton) {
	                	callback.onClickNO();
	                }
	            } )
	        	.setPositiveButton(okbtn, new DialogInterface.OnClickListener() {
	        		@Override
					public void onClick(DialogInterface dialog, int whichButton) {
	        			callback.onClickOK();
	        		}
	        	} )
	        	.create();
        dialog.show();
    }

    
    /**
     * Unlike openConfirmDialog this is an instance method, so callers need an AMGUtil object.
     */
    public void openNotifyDialog(Context c, String title, String msg, String okbtn, final DialogCallback callback)    
    {
        Dialog dialog =
        	new AlertDialog.Builder(c)
        		.setTitle(title)
	        	.setMessage(msg)
	        	.setPositiveButton(okbtn, new DialogInterface.OnClickListener() {
	        		@Override
					public void onClick(DialogInterface dialog, int whichButton) {
	        			callback.onClickOK();
	        		}
	        	} )
	        	.create();
        dialog.show();
    }
    
    public static void PrintLog(String msg)
    {
    	if(bIsDebuggable) {
    		Log.d(mLogTitle, msg);
    	}
    }
    
    public static void PrintLogDebug(String msg)
    {
    	if(bIsDebuggable) {
    		Log.d(mLogTitle, msg);
    	}
    }

    public static void PrintLogInfo(String msg)
    {
    	if(bIsDebuggable) {
    		Log.i(mLogTitle, msg);
    	}
    }
    
    public static void PrintLogError(String msg)
    {
    	if(bIsDebuggable) {
    		Log.e(mLogTitle, msg);
    	}
    }
   
    public static void PrintLogError(String msg, Throwable tr)
    {
    	if(bIsDebuggable) {
    		Log.e(mLogTitle, msg, tr);
    	}
    }
    
  //shortcut
	public static void InstallShortcut(Context context)
	{
		// A stored flag in the default preferences file makes this a one-time attempt; it is
		// written before the broadcast, so a failure below is not retried on later launches.
		if(LoadDataInt("", "shortcurtinstalled") != 0)
		{
			return;
		}

		SaveDataInt("", "shortcurtinstalled", 1);
		
		try
		{
			PackageManager	pm 				= context.getPackageManager();
			String			strPackageName 	= context.getPackageName();
			ApplicationInfo appInfo 		= pm.getApplicationInfo(strPackageName, 0);
			Resources		iconRes			= pm.getResourcesForApplication(appInfo);
			// The icon is passed by full resource name in the form "package:type/entry", so the
			// launcher can load it from this package.
			String 			strName			= iconRes.getResourceName(appInfo.icon);
			String 			strAppName		= iconRes.getString(appInfo.labelRes);
			// Launcher broadcast that carries the launch intent, label and icon resource as
			// extras.
			Intent			intent 			= new Intent("com.android.launcher.action.INSTALL_SHORTCUT");

			// intent action 정의
			intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, pm.getLaunchIntentForPackage(strPackageName));
			
			// 화면에 보일 바로가기 명(바로가기 아래의 글씨)
			intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, strAppName);
			// 화면에 보일 바로가기 아이콘 설정
			Intent.ShortcutIconResource shortCutIconResource = new Intent.ShortcutIconResource();
			shortCutIconResource.packageName = strPackageName;
			shortCutIconResource.resourceName = strName;
			intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, shortCutIconResource);
			intent.putExtra("duplicate", false);

			//바로가기 생성하는 부분. 환경설정에 따라 동일한 아이콘이 생성되지 않도록 설정. (default : false)
			context.sendBroadcast(intent);

		} catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void ClearPrefData(String FileName) {
    	if(FileName == null || FileName.equals("")) {
			FileName = defaultPrefName;
		}
    	// Removes every key in the file; commit writes synchronously.
    	SharedPreferences pref = mAct.getSharedPreferences(FileName, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.commit();
    }
    
    public static void SaveData(String FileName, String ParamName, String Data, boolean bEncrypt)
    {
    	if(FileName == null || FileName.equals("")) {
			FileName = defaultPrefName;
		}

		// A null or empty key returns without writing anything.
		if(ParamName == null || ParamName.equals("")) {
			return;
		}

        SharedPreferences pref = mAct.getSharedPreferences(FileName, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Only non-empty data is encrypted; null or "" is stored as given, and a null value
        // removes the key under SharedPreferences rules.
        if (bEncrypt && Data != null && !Data.equals("")) {
            editor.putString(ParamName, EnCryptString(Data));
        }
        else {
            editor.putString(ParamName, Data);
        }
        editor.commit();
    }
    
    public static String LoadData(String FileName, String ParamName, boolean bDecrypt)
    {
    	if(FileName == null || FileName.equals("")) {
			FileName = defaultPrefName;
		}
    	SharedPreferences pref = mAct.getSharedPreferences(FileName, Activity.MODE_PRIVATE);
    	// A missing key reads as "0", and with bDecrypt that "0" is handed to DeCryptString.
    	String loadData = pref.getString(ParamName, "0");
    	if(bDecrypt) {
    		return DeCryptString(loadData);
    	}
    	else {
    		return loadData;
    	}
    }
    
    public static void SaveDataInt(String FileName, String ParamName, int nparam)
    {
    	if(FileName == null || FileName.equals("")) {
			FileName = defaultPrefName;
		}
		if(ParamName == null || ParamName.equals("")) {
			return;
		}

        SharedPreferences pref = mAct.getSharedPreferences(FileName, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(ParamName, nparam);
        editor.commit();
    }
    
    public static int LoadDataInt(String FileName, String ParamName)
    {
    	if(FileName == null || FileName.equals("")) {
			FileName = defaultPrefName;
		}
        SharedPreferences pref = mAct.getSharedPreferences(FileName, Activity.MODE_PRIVATE);

        // A missing key reads as 0, which is what InstallShortcut relies on for its first run.
        return pref.getInt(ParamName, 0);

    }

    static public String GetAPKPath()
    {
    	ApplicationInfo appInfo = null;
    	final Application app = mAct.getApplication();
        PackageManager packMgmr = app.getPackageManager();
        try {
             appInfo = packMgmr.getApplicationInfo(mAct.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
             e.printStackTrace();
             // Failing to find its own package is treated as fatal and raised as an unchecked
             // exception.
             throw new RuntimeException("Unable to locate assets, aborting...");
        }
        return appInfo.sourceDir;
    }

    protected static String mMyKey = null;
	// Set cypher key
    public static void SetCypherKey(String key)
    {
    	mMyKey = key;
    }
    

    // EnCrypt String
    public static String EnCryptString(String Input)
    {
        String str = "";
        try
        {
            // The key is mMyKey followed by a fixed suffix, so SetCypherKey must be called first
            // for the key to contain the intended prefix.
            DesEncrypter encrypter = new DesEncrypter(mMyKey + "KEY_SUFFIX_PLACEHOLDER");
            str = encrypter.encrypt(Input);
        } catch (Exception e)
        {
            Log.e(mLogTitle, "EnCryptString: encrypt failed");
            // Any failure gives "" instead of an exception, so callers cannot tell a failed call
            // from empty input.
            str = "";
        }

        return str;
    }
    
    // DeCrypt String
    public static String DeCryptString(String Input)
    {
        String str = "";
        try
        {
            DesEncrypter decrypter = new DesEncrypter(mMyKey + "KEY_SUFFIX_PLACEHOLDER");
            str = decrypter.decrypt(Input);
        } catch (Exception e)
        {
            Log.e(mLogTitle, "DeCryptString: decrypt failed");
            str = "";
        }

        return str;
    }
    
    // True on Amazon's devices, which have no Google Play billing, Play Games or GCM.
    public static boolean IsAmazonDevice()
    {
    	return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    // The application's meta-data value under name, "" when there is none.
    public static String getMetaData(String name)
    {
    	try {
    		ApplicationInfo ai = mAct.getPackageManager().getApplicationInfo(mAct.getPackageName(), PackageManager.GET_META_DATA);
    		// Values of any type are returned through toString; for example integer meta-data 5
    		// gives "5".
    		Object value = (ai.metaData == null) ? null : ai.metaData.get(name);
    		return (value == null) ? "" : value.toString();
    	} catch (PackageManager.NameNotFoundException e) {
    		return "";
    	}
    }

    //:////////////////////////////////////
    // Show and hide the fullscreen progress dialog.
    static ProgressDialog _progressDialog = null;
    public static void OpenProgressDialog(final String caption, final String msg)
    {
    	// Dialog work is posted to the UI thread, so this can be called from the engine thread.
    	mAct.runOnUiThread(
			new Runnable() {
			
			@Override
			public void run() {
				// Only one progress dialog is tracked; opening another dismisses the previous one
				// first.
				if (_progressDialog != null) _progressDialog.dismiss();
				_progressDialog = new ProgressDialog(mAct);
				_progressDialog.setTitle(caption);
				_progressDialog.setMessage(msg);
				_progressDialog.setIndeterminate(true);
				// Cannot be cancelled by the user, so only CloseProgressDialog removes it.
				_progressDialog.setCancelable(false);
				_progressDialog.show();
			}
		});    		
    }

    public static void CloseProgressDialog()
    {
    	mAct.runOnUiThread(
			new Runnable() {
			
			@Override
			public void run() {
				// Does nothing when no dialog is open, and clears the reference so the next open
				// starts fresh.
				if (_progressDialog != null) {
					_progressDialog.dismiss();
					_progressDialog = null;
				}
			}
		});
    		
    }
    //:////////////////////////////////////

    // Posts a message with an object payload to the handler
    public static void sendMessage(Handler h, int msgid,  Object obj)
    {
	    Message msg = new Message();
	    msg.what = msgid;
	    msg.obj = obj;
	    // The message is queued and handled later on the handler's own thread, not inside this
	    // call.
	    h.sendMessage(msg);
    }

    public static void sendMessage(Handler h, int msgid, int val)
    {
        Message msg = new Message();
        msg.what = msgid;
        // This overload carries the value in arg1 instead of obj.
        msg.arg1 = val;
        h.sendMessage(msg);
    }
}
