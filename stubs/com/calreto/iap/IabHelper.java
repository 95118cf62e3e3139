// Stand-in for Google Play's in-app billing helper and, behind it, the Play Store's billing service,
// which is not rebuilt. The store is there and answers unpaid: a purchase succeeds only when the
// purchase screen's result carries the purchase's data, which nothing in the program supplies.
// The purchases that the store holds for this app are kept in the app's preferences file "iab_store".
package com.calreto.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;

import java.util.Map;

public class IabHelper
{
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final SharedPreferences mStore;
	private boolean mDebugLog = false;
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	/**
	 * The key is ignored here; the real helper keeps it to verify each purchase's signature.
	 */
	public IabHelper(Context context, String base64PublicKey)
	{
		mStore = context.getSharedPreferences("iab_store", Context.MODE_PRIVATE);
	}

	public void enableDebugLogging(boolean enable)
	{
		mDebugLog = enable;
	}

	/**
	 * This stub answers success at once; the real helper first binds to the Play Store's billing
	 * service.
	 */
	public void startSetup(OnIabSetupFinishedListener listener)
	{
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	/** The purchases that the store holds for this app and that were not consumed. */
	public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener)
	{
		// This stub reads its preferences file on the calling thread and ignores querySkuDetails;
		// the real helper queries the service on a background thread.
		Inventory inventory = new Inventory();
		try
		{
			for (Map.Entry<String, ?> entry : mStore.getAll().entrySet())
			{
				String[] signatureAndJson = ((String) entry.getValue()).split("\n", 2);
				inventory.getAllPurchases().add(new Purchase(signatureAndJson[1], signatureAndJson[0]));
			}
		}
		catch (JSONException e)
		{
			listener.onQueryInventoryFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data in the store."), null);
			return;
		}
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
	}

	/** Opens the store's purchase screen; its result comes back through handleActivityResult. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String developerPayload)
	{
		if (mDebugLog) Log.d("IabHelper", "launchPurchaseFlow " + sku);
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		Intent intent = new Intent(ACTION_PURCHASE).putExtra("sku", sku).putExtra("developerPayload", developerPayload);
		act.startActivityForResult(intent, requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;

		String json = (data == null) ? null : data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		String signature = (data == null) ? null : data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
		// Success needs no signature check here, unlike the real helper.
		if (resultCode == Activity.RESULT_OK && json != null && signature != null)
		{
			Purchase purchase;
			try
			{
				purchase = new Purchase(json, signature);
			}
			catch (JSONException e)
			{
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
				return true;
			}
			mStore.edit().putString(purchase.getToken(), signature + "\n" + json).commit();
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		}
		else if (resultCode == Activity.RESULT_OK)
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "No purchase data in the result."), null);
		else if (resultCode == Activity.RESULT_CANCELED)
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		else
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
		return true;
	}

	public void consume(Purchase purchase) throws IabException
	{
		if (!mStore.contains(purchase.getToken()))
			throw new IabException(new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Not owned: " + purchase.getSku()));
		mStore.edit().remove(purchase.getToken()).commit();
	}

	public void dispose()
	{
		mPurchaseListener = null;
	}
}
