/*
 * Wrapper whose release is done in native code.
 */
package remote.iWatchDVR.Native.PeerSDK.Peer.Scheduler;

import remote.iWatchDVR.Native.NativeObject;

public class PeerScheduler extends NativeObject
{
	@Override
	protected native void nativeRelease();
}
