/*
 * Checks under Robolectric that the live activity, started with no connection, launches the tab
 * screen, and that this screen shows three tabs titled DVR, Backup and About in that order.
 */
package remote.iWatchDVR;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
	@Test
	public void withoutConnectionTheAppOpensTheLoginTabs()
	{
		RemoteDVRActivity live = Robolectric.buildActivity(RemoteDVRActivity.class).setup().get();
		// Idling the main looper runs what setup posted, so the start of the next activity gets
		// recorded.
		shadowOf(Looper.getMainLooper()).idle();

		Intent next = shadowOf(live).getNextStartedActivity();
		assertEquals(TabsActivity.class.getName(), next.getComponent().getClassName());

		// The recorded intent starts the tab activity, so it gets whatever extras the live view
		// sent.
		TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class, next).setup().get();
		TabWidget widget = ((TabHost) tabs.findViewById(android.R.id.tabhost)).getTabWidget();
		assertEquals(3, widget.getTabCount());
		String[] titles = { "DVR", "Backup", "About" };
		for (int i = 0; i < titles.length; i++)
			assertEquals(titles[i], ((TextView) widget.getChildTabViewAt(i).findViewById(android.R.id.title)).getText().toString());
	}
}
