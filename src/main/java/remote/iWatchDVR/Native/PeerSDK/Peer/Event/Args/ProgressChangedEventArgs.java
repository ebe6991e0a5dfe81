/*
 * Event argument with no data of its own; its release does nothing.
 */
package remote.iWatchDVR.Native.PeerSDK.Peer.Event.Args;

import remote.iWatchDVR.Native.NativeObject;

public class ProgressChangedEventArgs extends NativeObject
{
	public static final String TAG = "_ProgressChangedEventArgs__";

	@Override
	protected void nativeRelease()
	{
	}
}
