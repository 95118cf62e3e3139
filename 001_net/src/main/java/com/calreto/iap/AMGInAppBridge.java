/*
 * Runs an in-app purchase flow through IabHelper and reports each outcome through
 * AMG.UnitySendMessage. The constructor stores the activity and makes this instance reachable from
 * the static entry points. InitBillingService stores a key and starts setup; a successful setup
 * triggers an inventory query, and after that ProcessAlreadyOwned replays owned purchases as
 * successes. ItemPurchase records the item code and transaction number in static fields and
 * PurchaseItem launches the flow, whose listener reports success or failure. After a success,
 * ConfirmInAppOk with the matching signature consumes the purchase on a new thread and clears the
 * shared state, while the static flags mbCanPurchasable and mbNowProcessing gate setup and
 * purchases so only one request runs at a time.
 */
package com.calreto.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

import net.calreto.soulheart.AMG;

public class AMGInAppBridge 
{
	/**
	 * Transaction number of the request in flight, 0 when idle; it goes out as the developer
	 * payload string and is read back from owned purchases with Integer.valueOf.
	 */
	private static int mItemSeed;
	/**
	 * Item code of the request in flight, set to "" when the state is reset.
	 */
	private static String mItemCode;
	
	/**
	 * Set only by the constructor; the static entry points call through it, so an instance must be
	 * built before any of them runs.
	 */
	static private AMGInAppBridge mIAPModule  = null;	
	/**
	 * Purchase that is waiting for Confirm, which accepts only a signature equal to this
	 * purchase's signature.
	 */
	private static Purchase mLastPurchase;
	
	public static Activity 				mActivity = null;
    public static Context 				mContext = null;
        
    private IabHelper mGoogleBillingHelper = null;
	private Inventory mInventory = null;

	/**
	 * Key handed to IabHelper when the helper is built; StartService clears it straight after.
	 */
	private static String mInAppKey = "";
	
	/**
	 * True only once setup and the inventory query have both succeeded; failures and
	 * StopIAPService set it back to false.
	 */
	public static boolean mbCanPurchasable = false;
	/**
	 * True while setup, the inventory query or a purchase is in flight; ResetStatus clears it.
	 */
	public static boolean mbNowProcessing = false;
	/**
	 * ProcessAlreadyOwned checks this only when it cannot replay a purchase yet, and true ends its
	 * loop.
	 */
	public static boolean mbNowExit = false;
		
	/**
	 * Request code handed to launchPurchaseFlow for the purchase activity.
	 */
	public static int ACTIVITY_PURCHASE = 20080401;
	
	static public AMGInAppBridge GetIAPModule()
	{
		return  mIAPModule;
	}
	
		
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() 
	{
		// A failure clears both flags so a later StartService can run again. On success the
		// inventory is stored before ProcessAlreadyOwned runs, because its thread reads
		// mInventory.
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
		{
			Log.d("IAPGoogle", "Query inventory finished.");

			if (result.isFailure()) 
			{
				mbNowProcessing = false;
				mbCanPurchasable = false;
				
				Log.i("AMGIapV2",  "Failed to query inventory: " + result);
				return;
			}

			mInventory = inventory;
			mbNowProcessing = false;
			mbCanPurchasable = true;
			
			Log.i("AMGIapV2",  "Initial inventory query finished;");
			
			ProcessAlreadyOwned();
			
		}
	};

	
	
	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
	{
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
		{
			if (result.isFailure()) 
			{
				Log.i("AMGIapV2", "Error purchasing: " + result + " itemcode: " + mItemCode);
				
				// A cancel by the user reaches InAppFail as type 1. Any other failure is type 0.
				boolean iscancel = (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED);
				InAppFail(mItemSeed, mItemCode, iscancel);
				
				// Freeing the request slot lets the next ItemPurchase through.
				ResetStatus();
				return;
			}
			else 
			{
				Log.i("AMGIapV2", "Success purchasing itemcode: " + mItemCode);
				// On success mbNowProcessing stays true and the purchase is kept, so no new
				// purchase starts until Confirm matches this signature and resets the state.
				mLastPurchase = purchase;
				
				InAppSuccess(mLastPurchase.getOriginalJson(), mLastPurchase.getSignature());
			}
		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() 
	{
		public void onConsumeFinished(Purchase purchase, IabResult result) 
		{
			if (result.isSuccess())
			{
				Log.i("AMGIapV2", "Consumption Completed : " +  mItemCode + " tranID:" + mItemSeed);
			}
			else 
			{
				Log.i("AMGIapV2", "Error while consuming: " + result + " : " +  mItemCode + " tranID:" + mItemSeed);
			}

			ResetStatus();
			return;
		}
	};
	
	
	/**
	 * Clears only the per-request state; mbCanPurchasable is left as it is, so the service stays
	 * usable.
	 */
	private void ResetStatus()
	{
		mLastPurchase = null;
		mItemSeed = 0;
		mItemCode = "";
		mbNowProcessing = false;
	}
	
	/**
	 * Clearing both flags lets a later StartService get past its guard and build a new helper.
	 */
	public void StopIAPService()
	{
        if(mGoogleBillingHelper != null)
        {
        	mGoogleBillingHelper.dispose();
        }

        mGoogleBillingHelper = null;
        
        mbNowProcessing = false;
        mbCanPurchasable = false;
	}
	
	/**
	 * Returns false when no helper exists, so the caller has to handle the activity result itself.
	 */
	public boolean doActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(mGoogleBillingHelper != null)
			return mGoogleBillingHelper.handleActivityResult(requestCode, resultCode,data);
		else 
			return false;
	}
	
	/**
	 * Returns at once when setup is already done; otherwise it goes through mIAPModule, which the
	 * constructor must have set.
	 */
	public static void StartIAPService()
	{
		if(mbCanPurchasable == true)
		{
			Log.i("AMGIapV2", "StartIAPService - already inited");
			return;
		}
		
		mIAPModule.StartService();
	}
	
	public void StartService()
	{
		// Keeps setup from starting twice while it runs or after it has finished.
		if(mbNowProcessing == true || mbCanPurchasable == true)
		{
			return;
		}
		
		mbNowProcessing = true;
		if (mGoogleBillingHelper == null)
		{
			mGoogleBillingHelper = new IabHelper(mActivity, mInAppKey);
			// The key is needed only to build the helper, so it is dropped once the helper holds
			// it.
			mInAppKey = "";
			
			mGoogleBillingHelper.enableDebugLogging(false);
			mGoogleBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
			{
				public void onIabSetupFinished(IabResult result) 
				{
					if (!result.isSuccess())
					{
						Log.i("AMGIapV2", "Problem setting up In-app Billing: " + result);
						mbCanPurchasable = false;
						mbNowProcessing = false;
						// Setup failure is reported to the "IAPCallback" receiver as
						// "connectfail"; the inventory listener reports nothing on its own
						// failure.
						AMG.UnitySendMessage("IAPCallback", "connectfail");
					}
					else
					{
						
						// Setup completes only when mGotInventoryListener sets mbCanPurchasable.
						mGoogleBillingHelper.queryInventoryAsync(true, mGotInventoryListener);
						
					}
				}
			});
		}
		
	}
	
	/**
	 * A new thread walks each owned purchase, waiting 3 seconds after each one. A purchase met
	 * while the service is idle is replayed as a success, with its payload parsed into mItemSeed
	 * (payload "42" gives 42). A purchase met while another request is in flight is skipped and
	 * not retried. Each replay overwrites mLastPurchase, so Confirm then matches only the latest
	 * one replayed.
	 */
	public synchronized void ProcessAlreadyOwned()
	{		
		Thread t=new Thread(new Runnable() {
			public void run() {
								
				List<Purchase> purlist = mInventory.getAllPurchases();
				for(Purchase curPur : purlist)
				{
					if(mbCanPurchasable == true && mbNowProcessing == false)
					{
						mLastPurchase = curPur;
						mItemSeed = Integer.valueOf(mLastPurchase.getDeveloperPayload());
						mItemCode = mLastPurchase.getSku();
						
						InAppSuccess(curPur.getOriginalJson(), curPur.getSignature());
						
						Log.i("AMGIapV2", "Owned Item Request: " + mItemCode + " tranid: " + mItemSeed );
					}
					else if(mbCanPurchasable == false || mbNowExit == true)
						return;
					
					try
					{
						Thread.sleep(3000);
					}
					catch(InterruptedException ex)
					{
						
					}					
				}
					
			      
		      }
		});
		
		t.start();
		
	}
	
	
	/**
	 * When setup is not done, this starts it and returns false, so the caller has to ask again
	 * later. Otherwise it claims mbNowProcessing before launching, and tranId travels as the
	 * developer payload.
	 */
	public synchronized boolean PurchaseItem(String itemCode, String tranId)
	{
		
		if(mbCanPurchasable == false)
		{
			StartService();
			return false;
		}
		else
		{
			if(mbNowProcessing == true)
			{
				return false;
			}
			
			mbNowProcessing = true;
		}
		
		Log.i("AMGIapV2", "Launching purchase flow..." + itemCode + "  tranID " + tranId);
		
		mGoogleBillingHelper.launchPurchaseFlow(mActivity, itemCode, ACTIVITY_PURCHASE, mPurchaseFinishedListener, tranId);
		return true;
	}
	
	/**
	 * A missing purchase or a different signature resets the state without consuming anything. A
	 * match consumes the purchase on a new thread and resets the state whether consume succeeds or
	 * throws.
	 */
	public synchronized void Confirm(String signature)
	{
		if(mLastPurchase == null || mLastPurchase.getSignature().equals(signature) == false)
		{
			// These strings are built only for the log line that follows.
			String tranID = (mLastPurchase != null) ? (mLastPurchase.getDeveloperPayload()) : ("tran is null");
			String purID = (mLastPurchase != null) ? (mLastPurchase.getSku()) : ("pur is null");
			Log.i("AMGIapV2", "Confirm Error : " + purID + " tranID:" + tranID);
			
			ResetStatus();
			return;
		}
		
		Thread t=new Thread(new Runnable() {
			public void run() 
			{
				try
				{
					mGoogleBillingHelper.consume(mLastPurchase);
					Log.i("AMGIapV2", "Consumption Completed : " + mItemCode + " tranID:" + mItemSeed);
					ResetStatus();
				}
				catch(IabException ex)
				{
					Log.i("AMGIapV2", "Error while consuming : " + mItemCode + " tranID:" + mItemSeed);
					ex.printStackTrace();
					ResetStatus();
				}
					
			      
		      }
		});
		
		t.start();
		
		return;
	}
	
	public AMGInAppBridge(Activity _parent, Context _context)
	{
		mActivity = _parent;
		mContext = _context;
		mIAPModule = this;
	}
	
	
	/**
	 * The key must be stored before StartIAPService, since StartService hands it to the new
	 * helper.
	 */
	public static void InitBillingService(String key)
	{
		Log.i("AMGIapV2", "InitBillingService: init - " + mInAppKey);
		mInAppKey = key;
		StartIAPService();
	}
	
	public static void ConfirmInAppOk(String signature)
	{
		Log.i("AMGIapV2", "ConfirmInAppOkJNI: signature - " + signature);
		mIAPModule.Confirm(signature);
	}
	
		
	public static void CloseInApp()
	{
		Log.i("AMGIapV2", "CloseInAppJNI: last tranid = " + mItemSeed);
	}
	
	/**
	 * Unlike PurchaseItem, this does not start setup when the service is not ready; it just
	 * returns false. The code and seed are stored first so the listeners can report them, and a
	 * tranId of 42 goes out as the payload "42".
	 */
	public static boolean ItemPurchase(int tranId, String ItemID)
	{
		
		boolean result = false;
		
		if(mbCanPurchasable == false)
		{
			Log.i("AMGIapV2", "AMGInAppBridge::ItemPurchase - not purchasable");
			return result;
		}
		else
		{
			if(mbNowProcessing == true)
			{
				Log.i("AMGIapV2", "AMGInAppBridge::ItemPurchase - buy request exists already");
				return result;
			}
		}
		
		mItemCode = ItemID;
		mItemSeed = tranId;

		if(mIAPModule != null)
		{
			String tranID_str = String.format("%d", mItemSeed);
			result = mIAPModule.PurchaseItem(mItemCode, tranID_str);
		}
		
		return result;
	}
		
	protected static void InAppSuccess(String signeddata,  String signature)
	{
		Log.i("AMGIapV2", "InAppSuccess: " + signeddata);
		
		// The message is the signed JSON, then "&", then the signature.
		String message = String.format("%s&%s", signeddata, signature);
		
		AMG.UnitySendMessage("NotifyIAPSuccess", message);
	}
	
	protected static final int DIALOG_CANNOT_CONNECT_ID = 1;
	protected static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
	protected static final int DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED_ID = 3;
	
	/**
	 * Sends "tranId&item&type" to "NotifyIAPFail". For example, tranId 42 with item "gem" and a
	 * user cancel gives "42&gem&1". A null item name is sent as an empty field.
	 */
	protected static void InAppFail(int tranId, String itemname, boolean cancelled)
	{
		Log.i("AMGIapV2", "InAppFail: " + tranId + ", " + itemname + ", " + cancelled);
		
		int i_type = (cancelled == false) ? (0) : (1);
		String purItemCode = (itemname != null) ? (itemname) : ("");
		
		String message = String.format("%d&%s&%d", tranId, purItemCode, i_type);
		
		AMG.UnitySendMessage("NotifyIAPFail", message);
	}
}
