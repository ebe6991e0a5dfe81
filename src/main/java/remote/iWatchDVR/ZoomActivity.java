/*
 * Reuses the channel screen with zoom enabled in the GL panel; a multi-pane layout names channel
 * 0, a 1x1 layout its visual ID.
 */
package remote.iWatchDVR;

import android.os.Bundle;

/**
 * The shown channel with zoom on: pinch zooms, a drag pans (GLPanel and its gesture listeners).
 * A multi-pane layout turns into channel 0 alone when the surface comes (GLPanel).
 */
public class ZoomActivity extends ChannelActivity
{
	public static final String TAG = "__ZoomActivity__";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mGLView.setZoomable(true);
		SetChannelName(mPreference.getDivide() > 1 ? 0 : mPreference.getVisualID());
	}
}
