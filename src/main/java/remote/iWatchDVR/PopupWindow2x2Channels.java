/*
 * Lists one button per 2x2 page; page i's label is resource _2x2_ch0 + i, so those ids must be
 * consecutive.
 */
package remote.iWatchDVR;

public class PopupWindow2x2Channels extends PopupWindowBase
{
	public PopupWindow2x2Channels(RemoteDVRActivity activity, int layoutId, int pageCount)
	{
		super(activity, layoutId);
		addVisualButtons(4, pageCount);
	}

	@Override
	protected String getLabel(int i)
	{
		return mActivity.getString(R.string._2x2_ch0 + i);
	}
}
