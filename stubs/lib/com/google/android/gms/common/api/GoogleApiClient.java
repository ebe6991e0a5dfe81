// Stand-in for Google Play services' GoogleApiClient (com.google.android.gms.common.api): connect()
// succeeds at once and calls onConnected; the client carries the context the Drive stand-in stores in.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;

public class GoogleApiClient
{
	public interface ConnectionCallbacks
	{
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}

	public final Context m_context;
	private final ArrayList<ConnectionCallbacks> m_callbacks;
	private boolean m_bConnected = false;

	GoogleApiClient(Context context, ArrayList<ConnectionCallbacks> callbacks)
	{
		m_context = context;
		m_callbacks = callbacks;
	}

	public boolean isConnecting()
	{
		return false;
	}

	public void connect()
	{
		if (m_bConnected)
			return;
		m_bConnected = true;
		// The callbacks run synchronously inside connect(). The real client connects
		// asynchronously and calls them later on the main looper.
		for (ConnectionCallbacks c : m_callbacks)
			c.onConnected(null);
	}

	public static class Builder
	{
		private final Context m_context;
		private final ArrayList<ConnectionCallbacks> m_callbacks = new ArrayList<ConnectionCallbacks>();

		public Builder(Context context)
		{
			m_context = context;
		}

		public Builder addApi(Api api)
		{
			return this;
		}

		public Builder addScope(Scope scope)
		{
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks)
		{
			m_callbacks.add(callbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
		{
			// The listener is dropped, so a connection failure is never reported.
			return this;
		}

		public GoogleApiClient build()
		{
			return new GoogleApiClient(m_context, m_callbacks);
		}
	}
}
