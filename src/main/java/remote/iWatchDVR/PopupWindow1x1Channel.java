/*
 * Lists one button per channel for the 1x1 layout, labelled with the peer's channel names.
 */
package remote.iWatchDVR;

import remote.iWatchDVR.Native.PeerSDK.Peer.Channel.PeerChannel;

public class PopupWindow1x1Channel extends PopupWindowBase
{
	public PopupWindow1x1Channel(RemoteDVRActivity activity, int layoutId, int channelCount)
	{
		super(activity, layoutId);
		addVisualButtons(1, channelCount);
	}

	@Override
	protected String getLabel(int i)
	{
		PeerChannel[] chs = mActivity.mApp.getPeer() != null ? mActivity.mApp.getPeer().getChannels() : null;
		// Falls back to "CH" plus the 1-based number ("CH3" for index 2) when there is no peer, no
		// channel or the index is past the array.
		return (chs != null && i < chs.length && chs[i] != null) ? chs[i].getName() : "CH" + (i + 1);
	}
}
