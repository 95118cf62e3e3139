// Stand-in for Google Play services' client (GoogleApiClient) and the Play Games sign-in service
// behind it, which is not rebuilt. Its first connect asks for the user's choice of account: it fails
// with a ConnectionResult whose resolution the caller starts for result. After that resolution the
// next connect connects; disconnect ends the connection and forgets the choice.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient
{
	public interface ConnectionCallbacks
	{
		void onConnected(Bundle connectionHint);
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder
	{
		private final ConnectionCallbacks mCallbacks;
		private final OnConnectionFailedListener mFailedListener;

		public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener)
		{
			mCallbacks = callbacks;
			mFailedListener = failedListener;
		}

		public GoogleApiClient build()
		{
			return new GoogleApiClient(mCallbacks, mFailedListener);
		}
	}

	private final ConnectionCallbacks mCallbacks;
	private final OnConnectionFailedListener mFailedListener;
	private boolean mAccountChosen = false;
	private boolean mConnected = false;

	private GoogleApiClient(ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener)
	{
		mCallbacks = callbacks;
		mFailedListener = failedListener;
	}

	public void connect()
	{
		if (mAccountChosen)
		{
			mConnected = true;
			mCallbacks.onConnected(null);
		}
		else
		{
			mFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, this));
		}
	}

	public void disconnect()
	{
		mConnected = false;
		mAccountChosen = false;
	}

	public boolean isConnected()
	{
		return mConnected;
	}

	/** The stand-in's own: its ConnectionResult calls it when the account choice is started. */
	public void accountChoiceStarted()
	{
		mAccountChosen = true;
	}
}
