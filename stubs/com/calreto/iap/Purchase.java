// Stand-in for Google Play's in-app billing helper (Purchase): one purchase, read from its JSON.
package com.calreto.iap;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase
{
	private final String mOriginalJson;
	private final String mSignature;
	private final String mSku;
	private final String mDeveloperPayload;
	private final String mToken;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException
	{
		// This stub reads no order id, purchase time or state, which the real class also keeps.
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		mSku = o.getString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.getString("purchaseToken");
	}

	public String getSku()
	{
		return mSku;
	}

	public String getDeveloperPayload()
	{
		return mDeveloperPayload;
	}

	public String getToken()
	{
		return mToken;
	}

	public String getOriginalJson()
	{
		return mOriginalJson;
	}

	public String getSignature()
	{
		return mSignature;
	}
}
