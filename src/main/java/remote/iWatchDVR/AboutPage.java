/*
 * Inflates the about layout and fills its version text from the package's versionName, formatted
 * through the aboutversion string resource.
 */
package remote.iWatchDVR;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The about tab: app name and version.
 */
public class AboutPage extends Fragment
{
	public static final String TAG = "__AboutPage__";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.page_about, container, false);
		// Stays empty when the package lookup fails, and the version text is then formatted with
		// it anyway.
		String sVersion = "";
		try
		{
			sVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.e(TAG, "no package info");
		}
		((TextView) v.findViewById(R.id.text_aboutVersion)).setText(getString(R.string.aboutversion, sVersion));
		return v;
	}
}
