/*
 * Lists one button per 4x4 page; page i's label is resource _4x4_ch0 + i, so those ids must be
 * consecutive.
 */
package remote.iWatchDVR;

public class PopupWindow4x4Channels extends PopupWindowBase
{
	public PopupWindow4x4Channels(RemoteDVRActivity activity, int layoutId, int pageCount)
	{
		super(activity, layoutId);
		addVisualButtons(16, pageCount);
	}

	@Override
	protected String getLabel(int i)
	{
		return mActivity.getString(R.string._4x4_ch0 + i);
	}
}
