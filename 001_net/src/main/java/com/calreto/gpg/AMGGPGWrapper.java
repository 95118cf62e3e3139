package com.calreto.gpg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calreto.util.AMGUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Play Games sign-in for AMG. The sign-in result goes to the listener. A sign-in that needs the
 * user's choice of account is finished through the activity result that AMG hands on. The saved
 * account, one per version tag, and the sync flag are kept in AMGUtil's saved data.
 */
public class AMGGPGWrapper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	public interface GPGSignResultListener
	{
		void onSignInFailed();

		void onSignInSucceeded();
	}

	// Request code of the account choice; the same value as AMG.RC_RESOLVE.
	static final int RC_RESOLVE = 5000;

	static final String ACCOUNT_KEY = "GPGAccount";
	static final String SYNC_KEY = "GPGSyncAccount";

	// Live, QA, Test or Dev: each keeps its own saved account.
	private static String mVersionTag = "";

	private Activity mActivity;
	private GPGSignResultListener mListener;
	private GoogleApiClient mClient;

	public void onCreate(Activity act, GPGSignResultListener listener)
	{
		mActivity = act;
		mListener = listener;
		mClient = new GoogleApiClient.Builder(act, this, this).build();
	}

	public void onActivityResult(int request, int response, Intent data)
	{
		if (request != RC_RESOLVE)
			return;

		if (response == Activity.RESULT_OK)
		{
			mClient.connect();
		}
		else
		{
			mClient.disconnect();
			mListener.onSignInFailed();
		}
	}

	public void onStop()
	{
		mClient.disconnect();
	}

	public void SetVersionTag(String tag)
	{
		mVersionTag = tag;
	}

	public void beginUserInitiatedSignIn()
	{
		mClient.connect();
	}

	public void signOut()
	{
		mClient.disconnect();
	}

	public boolean isSignedIn()
	{
		return mClient.isConnected();
	}

	public GoogleApiClient getApiClient()
	{
		return mClient;
	}

	@Override
	public void onConnected(Bundle connectionHint)
	{
		mListener.onSignInSucceeded();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		if (result.hasResolution())
			result.startResolutionForResult(mActivity, RC_RESOLVE);
		else
			mListener.onSignInFailed();
	}

	// "account&id" saved under the current version tag, "" when nothing is saved.
	public static String loadAccount()
	{
		String saved = AMGUtil.LoadData("", ACCOUNT_KEY + mVersionTag, false);
		// LoadData answers "0" for a name that holds nothing.
		return saved.equals("0") ? "" : saved;
	}

	public static void setAccount(String account, String id)
	{
		AMGUtil.SaveData("", ACCOUNT_KEY + mVersionTag, account + "&" + id, false);
	}

	public static void toggleSyncAccount()
	{
		setSyncAccount(getSyncAccount() == 0);
	}

	// 1 on, 0 off
	public static int getSyncAccount()
	{
		return AMGUtil.LoadDataInt("", SYNC_KEY);
	}

	public static void setSyncAccount(boolean sync)
	{
		AMGUtil.SaveDataInt("", SYNC_KEY, sync ? 1 : 0);
	}
}
