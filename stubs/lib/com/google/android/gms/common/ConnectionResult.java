// Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common).
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult
{
	private final int m_nErrorCode;

	public ConnectionResult(int errorCode)
	{
		m_nErrorCode = errorCode;
	}

	public int getErrorCode()
	{
		return m_nErrorCode;
	}

	// The stand-in offers no resolution for a failed connection.
	public boolean hasResolution()
	{
		return false;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException
	{
		// This always throws. The real class simply returns when there is no resolution.
		throw new IntentSender.SendIntentException("no resolution");
	}
}
