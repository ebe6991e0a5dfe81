/*
 * Wrapper whose release is done in native code.
 */
package remote.iWatchDVR.Native.PeerSDK.Peer.HDDList;

import remote.iWatchDVR.Native.NativeObject;

public class PeerHDD extends NativeObject
{
	@Override
	protected native void nativeRelease();
}
