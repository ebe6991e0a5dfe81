/*
 * Wraps a count of seconds from the epoch, unchanged.
 */
package remote.iWatchDVR.Native.PeerSDK.Type;

/**
 * A point in time as the native library passes it: seconds since 1970-01-01 UTC.
 */
public class DateTime
{
	protected long m_lSeconds;

	public DateTime(long seconds)
	{
		m_lSeconds = seconds;
	}

	public long getSeconds()
	{
		return m_lSeconds;
	}
}
