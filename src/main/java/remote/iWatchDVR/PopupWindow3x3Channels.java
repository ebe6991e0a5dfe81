/*
 * Lists one button per 3x3 page.
 */
package remote.iWatchDVR;

public class PopupWindow3x3Channels extends PopupWindowBase
{
	public PopupWindow3x3Channels(RemoteDVRActivity activity, int layoutId, int pageCount)
	{
		super(activity, layoutId);
		addVisualButtons(9, pageCount);
	}

	@Override
	protected String getLabel(int i)
	{
		boolean b9ch = mActivity.mApp.getPeer() != null && mActivity.mApp.getPeer().getChannels().length == 9;
		// On a 9-channel peer every button gets the single _3x3_9ch_ch0 label; otherwise page i
		// uses _3x3_ch0 + i.
		return mActivity.getString(b9ch ? R.string._3x3_9ch_ch0 : R.string._3x3_ch0 + i);
	}
}
