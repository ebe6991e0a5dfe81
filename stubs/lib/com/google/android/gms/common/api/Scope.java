// Stand-in for Google Play services' Scope (com.google.android.gms.common.api): an OAuth scope URI.
package com.google.android.gms.common.api;

public final class Scope
{
	public final String m_sUri;

	public Scope(String uri)
	{
		m_sUri = uri;
	}
}
