/*
 * Wrapper whose release is done in native code.
 */
package remote.iWatchDVR.Native.PeerSDK.Peer.Recorder;

import remote.iWatchDVR.Native.NativeObject;

public class PeerRecorder extends NativeObject
{
	@Override
	protected native void nativeRelease();
}
