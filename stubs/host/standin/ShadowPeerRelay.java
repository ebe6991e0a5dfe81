// Stands in for the relay part of the native library peersdk-jni: reads and switches a relay
// output of the DVR (StandInDvr).
package standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.w3c.dom.Element;

import remote.iWatchDVR.Native.PeerSDK.Peer.IO.PeerRelay;

@Implements(value = PeerRelay.class, isInAndroidSdk = false)
public class ShadowPeerRelay
{
	ShadowPeer mPeer;
	int mIndex;

	@Implementation
	public boolean getStatus()
	{
		Element r = mPeer.send("<Relay Index='" + mIndex + "'/>");
		return ShadowPeer.ok(r) && "True".equals(r.getAttribute("Status"));
	}

	@Implementation
	public void setStatus(boolean on)
	{
		mPeer.send("<Relay Index='" + mIndex + "' Status=" + StandInDvr.tf(on) + "/>");
	}
}
