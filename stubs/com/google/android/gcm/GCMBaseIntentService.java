// Stand-in for Google's GCM client library (GCMBaseIntentService): an IntentService that hands the
// intents that the push server sends (see GCMRegistrar) to the app's callbacks. A message's extras
// are the pushed data.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService
{
	protected GCMBaseIntentService(String... senderIds)
	{
		super("GCMIntentService-" + senderIds[0]);
	}

	@Override
	protected final void onHandleIntent(Intent intent)
	{
		Context context = getApplicationContext();
		if (GCMRegistrar.ACTION_MESSAGE.equals(intent.getAction()))
		{
			onMessage(context, intent);
		}
		else if (GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction()))
		{
			if (intent.hasExtra(GCMRegistrar.EXTRA_REGISTRATION_ID))
				onRegistered(context, intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID));
			else if (intent.hasExtra(GCMRegistrar.EXTRA_UNREGISTERED))
				onUnregistered(context, intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED));
			else
				onError(context, intent.getStringExtra(GCMRegistrar.EXTRA_ERROR));
		}
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);
}
