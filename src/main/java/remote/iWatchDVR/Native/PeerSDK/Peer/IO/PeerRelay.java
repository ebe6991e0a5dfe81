/*
 * Thin wrapper that reads and switches a relay's state through native calls.
 */
package remote.iWatchDVR.Native.PeerSDK.Peer.IO;

import remote.iWatchDVR.Native.NativeObject;

/**
 * A relay output of the recorder, switched by the native library.
 */
public class PeerRelay extends NativeObject
{
	public static final String TAG = "__PeerRelay__";

	@Override
	protected native void nativeRelease();

	public native boolean getStatus();

	public native void setStatus(boolean on);
}
