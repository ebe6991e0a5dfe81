/*
 * Carries two channel bit masks for a change in video loss, fixed at construction and only read
 * afterwards.
 */
package remote.iWatchDVR.Native.PeerSDK.Peer.Event.Args;

import remote.iWatchDVR.Native.NativeObject;

public class VideoLossChangedEventArgs extends NativeObject
{
	public static final String TAG = "_VideoLossChangedEventArgs__";

	/**
	 * Channel bit masks: bit n set means channel n turned on (active) or off (deactive).
	 */
	public VideoLossChangedEventArgs(int nActive, int nDeactive)
	{
		// For example, an active mask of 5 (binary 101) means channels 0 and 2 turned on.
		m_nActive = nActive;
		m_nDeactive = nDeactive;
	}

	@Override
	protected void nativeRelease()
	{
	}

	protected int m_nActive;

	public int getActive()
	{
		return m_nActive;
	}

	protected int m_nDeactive;

	public int getDeactive()
	{
		return m_nDeactive;
	}
}
