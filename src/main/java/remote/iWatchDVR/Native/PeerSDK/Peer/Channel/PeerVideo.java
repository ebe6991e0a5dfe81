/*
 * Holds the channel's PTZ control, set once in the constructor; getPTZ passes it on as is, null
 * included.
 */
package remote.iWatchDVR.Native.PeerSDK.Peer.Channel;

import remote.iWatchDVR.Native.NativeObject;
import remote.iWatchDVR.Native.PeerSDK.Peer.IO.PeerPTZ;

/**
 * The video input of a channel; its PTZ is null when the camera has none.
 */
public class PeerVideo extends NativeObject
{
	protected PeerPTZ m_ptz;

	public PeerVideo(PeerPTZ ptz)
	{
		m_ptz = ptz;
	}

	@Override
	protected void nativeRelease()
	{
	}

	public PeerPTZ getPTZ()
	{
		return m_ptz;
	}
}
