/*
 * Activity that sets up the shared utility state, creates the in-app purchase bridge, tries a
 * one-time home-screen shortcut and then sends "onCreate"/"success" to the engine side. The bridge
 * is held in the static mIAPHandler, so the purchase methods below act only between onCreate and
 * onDestroy, and otherwise do nothing or return false.
 */
package com.calreto.soulheartunityamgplugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.calreto.iap.AMGInAppBridge;
import com.calreto.util.AMGUtil;

public class UnityAMGActivity extends Activity {
	/**
	 * Set at the end of onCreate and never cleared here, so it stays true after the activity is
	 * destroyed.
	 */
	public static boolean mLoaded = false;
	public static AMGInAppBridge mIAPHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(AMG.TAG, "UnityAMGActivity - onCreate");
		
		//init android manager
		AMGUtil.Init(this, "AMGUnity", "battlesword.default");

		mIAPHandler = new AMGInAppBridge(this, this.getApplicationContext());
		
		// Must follow AMGUtil.Init, because it reads and writes preferences through the activity
		// that Init stores.
		AMGUtil.InstallShortcut(this);

		mLoaded = true;
		Log.e(AMG.TAG, "UnityAMGActivity - done");
		
		AMG.UnitySendMessage("onCreate", "success");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mIAPHandler != null) {
			// Only results from the purchase flow reach the bridge; other request codes are
			// ignored here.
			if (requestCode == AMGInAppBridge.ACTIVITY_PURCHASE) {
				mIAPHandler.doActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mIAPHandler != null) {
			mIAPHandler.StopIAPService();
		}

		mIAPHandler = null;
	}

	static void InitBillingService(String Keys) {
		if (mIAPHandler != null) {
			AMGInAppBridge.InitBillingService(Keys);
		}
	}

	public void CloseInApp() {
	}

	public void ConfirmInAppOk(String code) {
		if (mIAPHandler != null) {
			AMGInAppBridge.ConfirmInAppOk(code);
		}
	}

	public boolean ItemPurchase(int iapID, final String code) {
		if (mIAPHandler != null) {
			return AMGInAppBridge.ItemPurchase(iapID, code);
		}
		return false;
	}
	
}
