// Stand-in for Google Play services' Status (com.google.android.gms.common.api): 0 is success.
package com.google.android.gms.common.api;

public final class Status implements Result
{
	private final int m_nCode;

	public Status(int code)
	{
		m_nCode = code;
	}

	public boolean isSuccess()
	{
		return m_nCode <= 0;
	}

	public Status getStatus()
	{
		return this;
	}
}
