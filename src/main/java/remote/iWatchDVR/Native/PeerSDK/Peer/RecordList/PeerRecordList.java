/*
 * Wrapper whose release is done in native code.
 */
package remote.iWatchDVR.Native.PeerSDK.Peer.RecordList;

import remote.iWatchDVR.Native.NativeObject;

public class PeerRecordList extends NativeObject
{
	@Override
	protected native void nativeRelease();
}
