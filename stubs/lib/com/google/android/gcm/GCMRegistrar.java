// Stand-in for the GCM client helper's GCMRegistrar (com.google.android.gcm), with the push server
// as a plain stand-in: register() issues a new registration id at once through the REGISTRATION path.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar
{
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String PREFS = "com.google.android.gcm";

	public static void checkDevice(Context context)
	{
		// Only the API level is checked here. The real helper also throws when the Google Services
		// Framework package is missing.
		if (Build.VERSION.SDK_INT < 8)
			throw new UnsupportedOperationException("Device must be at least API Level 8");
	}

	public static String getRegistrationId(Context context)
	{
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("regId", "");
	}

	// The stand-in server answers at once: the REGISTRATION intent is stored here before it is
	// broadcast, so the id is there when register returns; the receiver's service then calls onRegistered.
	public static void register(Context context, String... senderIds)
	{
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.setPackage(context.getPackageName());
		intent.addCategory(context.getPackageName());
		intent.putExtra("registration_id", "APA91" + UUID.randomUUID().toString().replace("-", ""));
		handleRegistration(context, intent);
		context.sendBroadcast(intent);
	}

	// Stores what a REGISTRATION intent carries; returns the new id, or null when it carries none.
	static String handleRegistration(Context context, Intent intent)
	{
		String regId = intent.getStringExtra("registration_id");
		if (intent.getStringExtra("unregistered") != null)
			regId = "";
		if (regId != null)
			context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("regId", regId).commit();
		return regId;
	}
}
