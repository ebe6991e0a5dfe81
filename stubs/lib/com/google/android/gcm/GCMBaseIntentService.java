// Stand-in for the GCM client helper's GCMBaseIntentService (com.google.android.gcm): an IntentService
// handing the application context to onRegistered/onUnregistered/onError/onMessage by intent action.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService
{
	protected GCMBaseIntentService(String... senderIds)
	{
		super("GCMIntentService-" + (senderIds.length > 0 ? senderIds[0] : ""));
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
			String oldId = GCMRegistrar.getRegistrationId(context);
			String error = intent.getStringExtra("error");
			String regId = GCMRegistrar.handleRegistration(context, intent);
			// Every error goes straight to onError here. The real helper first retries
			// SERVICE_NOT_AVAILABLE with backoff through onRecoverableError.
			if (error != null)
				onError(context, error);
			else if (regId != null && regId.length() == 0)
				onUnregistered(context, oldId);
			else if (regId != null)
				onRegistered(context, regId);
		} else if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
			onMessage(context, intent);
		}
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);
}
