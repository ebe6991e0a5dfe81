/*
 * Plays a recording picked by date and time. The tap closes the popup and builds the start time
 * from the pickers. It then hands the last connection's details, the channel and the time to the
 * activity's notification-play path.
 */
package remote.iWatchDVR;

import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * A date and time: plays the recording of the first channel shown from then.
 */
public class PopupWindowSearch extends PopupWindowBase
{
	public PopupWindowSearch(RemoteDVRActivity activity, int layoutId)
	{
		super(activity, layoutId);
		((TimePicker) findViewById(R.id.search_time)).setIs24HourView(true);
		findViewById(R.id.button_search_play).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				dismiss();
				DatePicker date = (DatePicker) findViewById(R.id.search_date);
				TimePicker time = (TimePicker) findViewById(R.id.search_time);
				Calendar cal = Calendar.getInstance();
				// clear() zeroes seconds and milliseconds, so the time falls on the whole minute;
				// the picker's 0-based month matches Calendar.
				cal.clear();
				cal.set(date.getYear(), date.getMonth(), date.getDayOfMonth(), time.getHour(), time.getMinute());

				RemoteDVRApplication app = mActivity.mApp;
				Preference pref = mActivity.getPreference();
				Bundle data = new Bundle();
				data.putString("_id", app.m_sLastID);
				data.putString("name", app.m_sLastName);
				data.putString("host", app.m_sLastHost);
				data.putString("port", app.m_sLastPort);
				data.putString("user", app.m_sLastUser);
				data.putString("password", app.m_sLastPass);
				data.putString("method", app.m_sLastMethod);
				// Lowest set bit of the shown channel bits: 0x30 gives channel 4; with no bits set
				// the result is 32.
				data.putInt("NChannel", Integer.numberOfTrailingZeros(pref.getVideoChbits()));
				// Milliseconds to seconds, the unit PlayActivity reads from NDateTime.
				data.putLong("NDateTime", cal.getTimeInMillis() / 1000);
				mActivity.DoNotificationPlay(data);
			}
		});
	}
}
