/*
 * Turns PTZ events posted to the activity's event handler into calls on the shown channel's PTZ,
 * using the peer's own PTZ when the channel has none.
 */
package remote.iWatchDVR;

import android.graphics.PointF;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import remote.iWatchDVR.Native.PeerSDK.Peer.IO.PeerPTZ;
import remote.iWatchDVR.Native.PeerSDK.Peer.Peer;

/**
 * PTZ control of the shown channel: a drag moves the camera (message 80), lifting the finger
 * stops it (89), a double tap does enter (goPTZForUTC).
 */
public class PTZActivity extends ChannelActivity
{
	public static final String TAG = "__PTZActivity__";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The visual ID is also the channel index here, as HandleEvent indexes the peer's channels
		// with it.
		SetChannelName(mPreference.getVisualID());
	}

	/**
	 * The channel's own PTZ; an ONVIF camera has one for the device only.
	 */
	@Override
	protected void HandleEvent(Message msg, Peer peer)
	{
		// Without a peer there is no PTZ to drive, so every event is dropped.
		if (peer == null)
			return;
		PeerPTZ ptz = peer.getChannels()[mPreference.getVisualID()].getVideo().getPTZ();
		if (ptz == null)
			ptz = peer.getPTZ();
		if (ptz == null)
		{
			Log.w(TAG, "no PTZ on this channel");
			return;
		}
		switch (msg.what)
		{
		case Event.PEERPTZ_MOVE:
			// A move message carries its direction as a PointF in obj.
			PointF direction = (PointF) msg.obj;
			ptz.move(direction.x, direction.y);
			break;
		case Event.PEERPTZ_STOP:
			ptz.stop();
			break;
		case Event.PEERPTZ_DOENTER:
			ptz.doEnter();
			break;
		default:
			Log.i(TAG, "Unsupport Event=" + msg.what);
			break;
		}
	}

	@Override
	public void goPTZForUTC()
	{
		// Posted rather than called directly, so enter reaches HandleEvent the same way drag and
		// stop do.
		mEvent.sendEmptyMessage(Event.PEERPTZ_DOENTER);
	}
}
