// Stands in for the host's own TabHost: Robolectric's built-in shadows of TabHost and TabSpec keep
// the tab specs in a list and draw no tab indicators; these empty shadows take their place, so the
// framework's TabHost code runs (indicator views in the TabWidget) as on a device.
package standin;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class ShadowTabHost extends ShadowViewGroup
{
	@Implements(TabHost.TabSpec.class)
	public static class ShadowTabSpec
	{
	}
}
