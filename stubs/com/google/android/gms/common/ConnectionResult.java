// Stand-in for Google Play services' ConnectionResult: a failed connect of the stand-in
// GoogleApiClient, whose resolution is the account choice screen, started for result.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class ConnectionResult
{
	public static final int SIGN_IN_REQUIRED = 4;
	public static final String ACTION_CHOOSE_ACCOUNT = "com.google.android.gms.common.CHOOSE_ACCOUNT";

	private final int mErrorCode;
	private final GoogleApiClient mClient;

	public ConnectionResult(int errorCode, GoogleApiClient client)
	{
		mErrorCode = errorCode;
		mClient = client;
	}

	public boolean hasResolution()
	{
		return mErrorCode == SIGN_IN_REQUIRED;
	}

	public void startResolutionForResult(Activity activity, int requestCode)
	{
		mClient.accountChoiceStarted();
		activity.startActivityForResult(new Intent(ACTION_CHOOSE_ACCOUNT), requestCode);
	}
}
