/*
 * Thin wrapper whose methods all run in the native library: check enabled, move, stop, enter and
 * release.
 */
package remote.iWatchDVR.Native.PeerSDK.Peer.IO;

import remote.iWatchDVR.Native.NativeObject;

/**
 * Pan-tilt-zoom control of one camera, done by the native library.
 */
public class PeerPTZ extends NativeObject
{
	public static final String TAG = "__PeerPTZ__";

	@Override
	protected native void nativeRelease();

	public native boolean getEnabled();

	/**
	 * Starts moving in the direction (dx, dy), a unit vector with y pointing down.
	 */
	public native void move(float dx, float dy);

	public native void stop();

	public native void doEnter();
}
