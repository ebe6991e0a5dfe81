// Stand-in for Google Play services' PendingResult (com.google.android.gms.common.api): the stand-in
// server has answered already; callbacks are delivered on the main thread, as the real one does.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result>
{
	private final R m_result;

	public PendingResult(R result)
	{
		m_result = result;
	}

	public R await()
	{
		// This returns at once, even on the main thread, where the real await throws.
		return m_result;
	}

	public void setResultCallback(final ResultCallback<R> callback)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				callback.onResult(m_result);
			}
		});
	}
}
