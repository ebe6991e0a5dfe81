/*
 * Wrapper whose release is done in native code.
 */
package remote.iWatchDVR.Native.PeerSDK.Peer.LogList;

import remote.iWatchDVR.Native.NativeObject;

public class PeerLog extends NativeObject
{
	@Override
	protected native void nativeRelease();
}
