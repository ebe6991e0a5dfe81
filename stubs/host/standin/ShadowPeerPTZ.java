// Stands in for the PTZ part of the native library peersdk-jni: asks the DVR (StandInDvr) to move
// the camera of one channel.
package standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import remote.iWatchDVR.Native.PeerSDK.Peer.IO.PeerPTZ;

@Implements(value = PeerPTZ.class, isInAndroidSdk = false)
public class ShadowPeerPTZ
{
	ShadowPeer mPeer;
	int mChannel;

	boolean ptz(String attributes)
	{
		return mPeer != null && ShadowPeer.ok(mPeer.send("<PTZ Channel='" + mChannel + "'" + attributes + "/>"));
	}

	@Implementation
	public boolean getEnabled()
	{
		return ptz("");
	}

	@Implementation
	public void move(float dx, float dy)
	{
		ptz(" Action='move' X='" + dx + "' Y='" + dy + "'");
	}

	@Implementation
	public void stop()
	{
		ptz(" Action='stop'");
	}

	@Implementation
	public void doEnter()
	{
		ptz(" Action='enter'");
	}
}
