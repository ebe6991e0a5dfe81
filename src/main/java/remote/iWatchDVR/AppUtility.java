/*
 * Decides where a pushed alarm is delivered: it returns the target component and writes the
 * foreground state and the intent flags into the one-element arrays the caller passes.
 */
package remote.iWatchDVR;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Where a pushed alarm goes.
 */
public class AppUtility
{
	public static final String TAG = "__AppUtility__";

	/**
	 * With a screen of the app in front, the alarm goes to that screen (isForeground[0] true; it
	 * gets the intent through onNewIntent). Otherwise it opens the live view, on top of what is
	 * left of the app's task.
	 */
	public static ComponentName getApplicationStatus(Context context, boolean[] isForeground, int[] flag)
	{
		// A null front screen is read as the app having nothing in front.
		Activity front = ((RemoteDVRApplication) context.getApplicationContext()).mFrontActivity;
		isForeground[0] = (front != null);
		if (front != null)
		{
			flag[0] = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP;
			return front.getComponentName();
		}
		// CLEAR_TOP also closes any screens stacked above an existing live view.
		flag[0] = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP;
		return new ComponentName(context, RemoteDVRActivity.class);
	}
}
