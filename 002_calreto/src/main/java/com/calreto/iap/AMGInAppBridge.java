/*
 * Connects a Unity game to an in-app billing helper. A key comes in from Unity, setup runs, the
 * inventory is queried, and results go back to the Unity object "AMGAndroidManager" as
 * "IAPCallback" strings. State lives in static fields shared by the single instance and the static
 * entry points, so the constructor must run before any static call that reaches mIAPModule.
 * mbCanPurchasable marks a finished setup, and mbNowProcessing keeps setup, purchase and confirm
 * work from overlapping. A purchase passes through ItemPurchase, then PurchaseItem, then the
 * purchase listener, then Confirm with the signature Unity sends back, which consumes the purchase
 * and resets the state.
 */
package com.calreto.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.List;

public class AMGInAppBridge
{
	protected final static int DIALOG_CANNOT_CONNECT_ID = 1;
	protected final static int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
	protected final static int DIALOG_SUBSCRIPTIONS_NOT_SUPPORTED_ID = 3;

	/**
	 * Request code passed to launchPurchaseFlow; doActivityResult hands activity results to the
	 * helper, which matches them against this code.
	 */
	public static int ACTIVITY_PURCHASE = 20080401;

	
	/**
	 * Last constructed instance; StartIAPService and ConfirmInAppOk call through it without a null
	 * check.
	 */
	private static AMGInAppBridge mIAPModule = null;
	
	
	public static Activity	mActivity = null;
	public static Context	mContext = null;
	
	/**
	 * SKU of the purchase in flight; mItemSeed holds its numeric transaction id, which travels as
	 * the developer payload and is read back from it for owned items.
	 */
	private static String	mItemCode;
	private static int mItemSeed;
	
	/**
	 * Purchase waiting for Confirm; it is consumed only when the signature Unity returns matches.
	 */
	private static Purchase mLastPurchase = null;
	
	/**
	 * Key for the billing helper constructor, set by InitBillingService and cleared once used.
	 */
	private static String mInAppKey = "";
	
	/**
	 * Becomes true only after setup and the first inventory query both succeed; StopIAPService and
	 * a failed query clear it.
	 */
	public static boolean mbCanPurchasable = false; 
	public static boolean mbNowProcessing = false;
	/**
	 * Read by the owned-item replay thread, which returns when this is true and an item cannot be
	 * sent.
	 */
	public static boolean mbNowExit = false;
	
	private IabHelper mGoogleBillingHelper = null;
	
	private Inventory mInventory = null;
	
	
	/**
	 * Stores the activity and context in the static fields and registers this object as the shared
	 * instance; a later construction replaces all three.
	 */
	public AMGInAppBridge(Activity _parent, Context _context)
	{
		mActivity = _parent;
		mContext = _context;
		
		mIAPModule = this;
	}

	public static AMGInAppBridge GetIAPModule()				
	{
		return mIAPModule;
	}
	
	/**
	 * Clears the pending purchase data and the busy flag so a new request is accepted;
	 * mbCanPurchasable is left unchanged.
	 */
	private void ResetStatus()
	{
		mLastPurchase = null;
		mItemSeed = 0;
		mItemCode = "";
		mbNowProcessing = false;
	}
	
	
	/**
	 * Disposes the helper and clears both flags, so the next StartService builds a new helper and
	 * repeats setup.
	 */
	public void StopIAPService()
	{
		if(mGoogleBillingHelper  != null)
		{
			mGoogleBillingHelper.dispose();
		}
		
		mGoogleBillingHelper = null;
		
		mbNowProcessing = false;
		mbCanPurchasable = false;
	}
	
	/**
	 * The host activity forwards onActivityResult here; returns false when no helper exists,
	 * otherwise the helper's answer on whether it handled the result.
	 */
	public boolean	doActivityResult (int requestCode, int resultCode, Intent data)
	{
		if(mGoogleBillingHelper != null)
		{
			return mGoogleBillingHelper.handleActivityResult(requestCode, resultCode, data);
		}
		
		return false;
	}
	
	

	
	public static void StartIAPService()														// 초기화
	{
		if(mbCanPurchasable == true)
		{
			Log.i("AMGIapV2", "StartIAPService - already inited");
			return;
		}
		
		// 초기화 작업
		mIAPModule.StartService();
	}
	
	
	/**
	 * Marks the bridge busy, builds the helper with the stored key and starts setup, but only when
	 * no helper exists yet. On success the inventory query continues the chain; on failure both
	 * flags drop and Unity gets "connectfail".
	 */
	public void StartService()
	{
		if(mbNowProcessing)
		{
			return;
		}

		if(mbCanPurchasable)
		{
			return;
		}
		
		mbNowProcessing = true;

		 if(mGoogleBillingHelper == null)
		 {
			 mGoogleBillingHelper = new IabHelper(mActivity, mInAppKey);
			 mInAppKey = "";				// 사용이 끝났으니 폐기
          mGoogleBillingHelper.enableDebugLogging(false);		// 사용안함(릴리즈일때)

          mGoogleBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
          {
             @Override
             public void onIabSetupFinished(IabResult result) 
             {
                  if (!result.isSuccess())
                  {
                       Log.i("AMGIapV2", "Problem setting up In-app Billing: " + result);
                       mbCanPurchasable = false;
                       mbNowProcessing = false;
                       
                      	UnityPlayer.UnitySendMessage("AMGAndroidManager", "IAPCallback", "connectfail");
                  } 
                  else
                  {
                       // The true argument asks for item details as well; the result arrives in
                       // mGotInventoryListener, which clears the busy flag.
                       mGoogleBillingHelper.queryInventoryAsync(true, mGotInventoryListener);
                  }
             }
          });
		 }
	}
	
	
	/**
	 * On failure both flags are cleared and Unity is not told; on success the inventory is kept,
	 * purchases become allowed and owned purchases are replayed.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
	{
	   @Override
	   public void onQueryInventoryFinished(IabResult result, Inventory inventory)
	   {
		   Log.d("IAPGoogle", "Query inventory finished.");
	       if (result.isFailure())
	       {
		         mbNowProcessing = false;
		         mbCanPurchasable = false;
		         
	           Log.i("AMGIapV2", "Failed to query inventory: " + result);
	           return;
	       }
	       mInventory = inventory;
	       
	       mbNowProcessing = false;
	       mbCanPurchasable = true;
	       
	       Log.i("AMGIapV2", "Initial inventory query finished;");
	       
	       ProcessAlreadyOwned();
	    }
	};
	
	
	/**
	 * Replays each purchase already in the inventory to Unity on a new thread, one item every 3
	 * seconds, so Unity can confirm it through Confirm. An item is sent only while purchases are
	 * allowed and nothing is in progress; otherwise it is skipped, and the loop ends when
	 * purchases are not allowed or mbNowExit is set.
	 */
	public synchronized void ProcessAlreadyOwned()
	{
 		  Thread thread = new Thread(new Runnable()
		  {
				@Override
				public void run() 
				{
					List<Purchase> purlist = mInventory.getAllPurchases();
				   for (Purchase curPur : purlist) 
				   {
					   if(mbCanPurchasable == true && mbNowProcessing == false)
					   {
						   mLastPurchase = curPur;
							
						   // The payload carries the tranId string given to launchPurchaseFlow, so
						   // "57" becomes 57 here.
						   mItemSeed = Integer.valueOf(mLastPurchase.getDeveloperPayload());
						   mItemCode = mLastPurchase.getSku();
							
						   InAppSuccess(curPur.getOriginalJson(), curPur.getSignature());
							
		              Log.i("AMGIapV2", "Owned Item Request: " +mItemCode +" tranid: " + mItemSeed);
					   }
					   else if(mbCanPurchasable == false || mbNowExit == true)
							  return;
					   // 이미 구매 프로세스중이면 이번 항목은 건너뜀
						
						try 
						{
							// An interrupt only cuts the 3-second wait short; the loop goes on
							// with the next item.
							Thread.sleep(3000);
						} 
						catch (InterruptedException e) {}
				   }
				}
			  });       
	          
		  thread.start();
	}
	
	
	/**
	 * Before setup has finished it starts setup and returns false, so the caller must ask again
	 * later. Otherwise it marks the bridge busy and launches the purchase flow with tranId as the
	 * developer payload; the result arrives in mPurchaseFinishedListener.
	 */
	public synchronized boolean PurchaseItem(String itemCode, String tranId)									// 결재 요청
	{
		if(mbCanPurchasable == false)
		{
			StartService();
			return false;
		}
		
		if(mbNowProcessing)
			return false;
		
		mbNowProcessing = true;
		  
		Log.i("AMGIapV2", "Launching purchase flow..." + itemCode +"  tranID "+tranId);
		mGoogleBillingHelper.launchPurchaseFlow(mActivity, itemCode, ACTIVITY_PURCHASE,	mPurchaseFinishedListener, tranId);
		return true;
	}
	
	
   /**
    * On failure it reports "buyfail" with the stored id and code, flags a user cancel, and resets
    * the state. On success it keeps the purchase and reports "buyok", and the busy flag stays set
    * until Confirm.
    */
   IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
   {
      @Override
      public void onIabPurchaseFinished(IabResult result, Purchase	purchase)
      {
          if (result.isFailure()) 
          {
               Log.i("AMGIapV2", "Error purchasing: " + result + " itemcode: " + mItemCode);
               boolean cancelled = (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED);
               //Error when buying item / or customer cancelled			
      		  	InAppFail(mItemSeed, mItemCode, cancelled);
      		 	ResetStatus();
               return;
          } 
          else
          {
				Log.i("AMGIapV2", "Success purchasing itemcode: " + mItemCode);
				mLastPurchase = purchase;
				InAppSuccess(purchase.getOriginalJson(), purchase.getSignature());
          }
      }
   };
	
	
	/**
	 * Consumes the pending purchase only when Unity's signature equals the purchase signature. The
	 * blocking consume call runs on a new thread, and both outcomes reset the state; a mismatch or
	 * no pending purchase only resets the state and leaves the purchase unconsumed.
	 */
	public synchronized void Confirm(String signature)
	{
		   if(mLastPurchase != null &&  mLastPurchase.getSignature().equals(signature) == true)
		   {
			  Thread thread = new Thread(new Runnable()
			  {
					@Override
					public void run() 
					{
						try 
						{
							mGoogleBillingHelper.consume(mLastPurchase);
							Log.i("AMGIapV2", "Consumption Completed : " + mItemCode+ " tranID:" +mItemSeed);
							ResetStatus();
						}
						catch (IabException e)
						{
							Log.i("AMGIapV2", "Error while consuming : " + mItemCode+ " tranID:" +mItemSeed);
							e.printStackTrace();
							ResetStatus();
						}
					}
				});
			
			   thread.start();				
		   }
		   else
		   {
				if(mLastPurchase != null)
					Log.i("AMGIapV2", "Confirm Error : " + mLastPurchase.getSku()+ " tranID:" +mLastPurchase.getDeveloperPayload());
				else
					Log.i("AMGIapV2", "Confirm Error : no pending purchase");
				ResetStatus();
		   }
	}
	
	
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() 
	{
	    @Override
	    public void onConsumeFinished(Purchase purchase, IabResult result)
	    {
	         if (result.isSuccess())
	         {
	              Log.i("AMGIapV2", "Consumption Completed : " + mItemCode+ " tranID:" +mItemSeed);
	         } 
	         else
	         {
	              Log.i("AMGIapV2", "Error while consuming: " +result +" : " + mItemCode+ " tranID:" +mItemSeed);
	          }
	          ResetStatus();
	    }
	};	
	

	
	/**
	 * The key must be stored before StartIAPService so StartService can pass it to the helper; the
	 * log prints the value held before this assignment.
	 */
	public static void InitBillingService(String key)
	{
		Log.i("AMGIapV2", "InitBillingService: init - "+ mInAppKey);
		
		mInAppKey = key;
		
		StartIAPService();
	}
	
	
	/**
	 * Unity calls this with the signature taken from the "buyok" message.
	 */
	public static void ConfirmInAppOk(String signature)
	{
		Log.i("AMGIapV2", "ConfirmInAppOkJNI: signature - "+signature);

	  	 mIAPModule.Confirm(signature);						// 결재 확인
	}
	
	
	public static void CloseInApp()
	{
		Log.i("AMGIapV2", "CloseInAppJNI: last tranid = "+mItemSeed);
	}
	
	
	
	  
	
	/**
	 * Refuses when setup has not succeeded or a request is busy, and also returns false when no
	 * instance exists. Otherwise it records the code and id and formats the id as a decimal
	 * string, so 57 becomes "57", for the developer payload.
	 */
	public static boolean ItemPurchase(int tranId, String ItemID)
	{
        if(mbCanPurchasable == true)
        {
       	    if(mbNowProcessing == true)		// 프로세스중.. 
       	    {
            	Log.i("AMGIapV2", "AMGInAppBridge::ItemPurchase - buy request exists already");
 				return false;
       	    }

       	    
    		mItemCode = ItemID;
    		mItemSeed = tranId;
    		
			if(mIAPModule  != null)
			{
				String tranid = String.format("%d", mItemSeed);
				
				return mIAPModule.PurchaseItem(mItemCode, tranid);
			}
        }
        else
        {
        	Log.i("AMGIapV2", "AMGInAppBridge::ItemPurchase - not purchasable");
        }
        
        return false;
	}

	
	protected static void InAppSuccess(String signeddata, String signature) 
	{
		// Format is "buyok&<signed JSON>&<signature>", with '&' between fields.
		String message = String.format("buyok&%s&%s",signeddata, signature);
		UnityPlayer.UnitySendMessage("AMGAndroidManager", "IAPCallback", message);
	}
	
	
	protected static void InAppFail(int tranId, String itemname, boolean cancelled)
	{
		// For example, tranId 57 for item gem_pack that the user cancelled gives
		// "buyfail&57&gem_pack&1".
		String message = String.format("buyfail&%d&%s&%d",tranId, itemname, cancelled ? 1 : 0);
		UnityPlayer.UnitySendMessage("AMGAndroidManager", "IAPCallback", message);
	}
}
