/*
 * Event argument with no data of its own; its release does nothing.
 */
package remote.iWatchDVR.Native.PeerSDK.Peer.Event.Args;

import remote.iWatchDVR.Native.NativeObject;

public class ErrorOccurredEventArgs extends NativeObject
{
	public static final String TAG = "_ErrorOccurredEventArgs__";

	@Override
	protected void nativeRelease()
	{
	}
}
