// Stands in for the host's own TabHost: Robolectric's built-in shadow keeps tab specs in a list and
// draws no tab indicators; this empty shadow takes its place, so the framework's TabHost code runs
// (indicator views in the TabWidget) as on a device.
package standin;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

@Implements(TabHost.class)
public class ShadowTabHost
{
}
