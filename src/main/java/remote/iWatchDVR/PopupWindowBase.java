/*
 * Wraps an inflated layout in a PopupWindow that drops down below an anchor. Subclasses fill its
 * popup_list through addVisualButtons and getLabel. Each button closes the popup and asks the
 * activity to switch layout and page.
 */
package remote.iWatchDVR;

import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

/**
 * The popups of the live view share this: a layout shown in a PopupWindow below its anchor.
 */
public class PopupWindowBase
{
	protected RemoteDVRActivity mActivity;
	protected View mRoot;
	protected PopupWindow mWindow;

	public PopupWindowBase(RemoteDVRActivity activity, int layoutId)
	{
		mActivity = activity;
		mRoot = LayoutInflater.from(activity).inflate(layoutId, null);
		// The last argument makes the window focusable.
		mWindow = new PopupWindow(mRoot, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background lets a touch outside dismiss the popup
		mWindow.setBackgroundDrawable(new ColorDrawable(0));
		mWindow.setOutsideTouchable(true);
	}

	public void show(View anchor)
	{
		mWindow.showAsDropDown(anchor);
	}

	public boolean isShowing()
	{
		return mWindow.isShowing();
	}

	public void dismiss()
	{
		mWindow.dismiss();
	}

	public View findViewById(int id)
	{
		return mRoot.findViewById(id);
	}

	/**
	 * One button a channel or page in popup_list; a tap jumps there.
	 */
	protected void addVisualButtons(final int divide, int count)
	{
		LinearLayout list = (LinearLayout) mRoot.findViewById(R.id.popup_list);
		for (int i = 0; i < count; i++)
		{
			// Copied into a final local so each listener keeps its own index.
			final int visualID = i;
			Button button = new Button(mActivity);
			button.setText(getLabel(i));
			button.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					dismiss();
					// divide is the layout (1, 4, 9 or 16) and visualID the button's index, passed
					// on as they stand.
					mActivity.gotoNextVisaul(divide, visualID);
				}
			});
			list.addView(button);
		}
	}

	/**
	 * Empty label by default; each subclass overrides it.
	 */
	protected String getLabel(int i)
	{
		return "";
	}
}
