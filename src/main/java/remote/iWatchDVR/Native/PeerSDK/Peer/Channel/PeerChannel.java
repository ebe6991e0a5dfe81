/*
 * A plain holder for a channel's name and its PeerVideo, both set once in the constructor and only
 * read afterwards.
 */
package remote.iWatchDVR.Native.PeerSDK.Peer.Channel;

import remote.iWatchDVR.Native.NativeObject;

/**
 * One channel of the recorder, as Peer.getChannels hands it over: its name and its video.
 */
public class PeerChannel extends NativeObject
{
	public static final String TAG = "__PeerChannel__";

	protected String m_sName;
	protected PeerVideo m_video;

	public PeerChannel(String name, PeerVideo video)
	{
		m_sName = name;
		m_video = video;
	}

	/**
	 * Nothing native is held here; the name and video are ordinary Java references.
	 */
	@Override
	protected void nativeRelease()
	{
	}

	public String getName()
	{
		return m_sName;
	}

	public PeerVideo getVideo()
	{
		return m_video;
	}
}
