/*
 * Holds a discovered IP string, logging it when constructed; nativeRelease does nothing.
 */
package remote.iWatchDVR.Native.PeerSDK.Peer.Event.Args;

import android.util.Log;

import remote.iWatchDVR.Native.NativeObject;

public class DiscoveryMatchEventArgs extends NativeObject
{
	public static final String TAG = "_DiscoveryMatchEventArgs__";

	public DiscoveryMatchEventArgs(String ip)
	{
		Log.i(TAG, "get IP =" + ip);
		m_ip = ip;

	}

	@Override
	protected void nativeRelease()
	{
	}

	protected String m_ip;
}
