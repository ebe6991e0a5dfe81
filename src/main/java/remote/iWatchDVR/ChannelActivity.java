/*
 * Base activity for single-channel screens. onCreate takes the preference, dispatcher and stream
 * from the application, finds the GLPanel, and builds an Event whose handler applies the channel
 * mask itself and passes every other message to HandleEvent, which a subclass overrides. onResume
 * turns a pending alarm into a confirm dialog, and onDestroy frees native objects and then the
 * Event.
 */
package remote.iWatchDVR;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import remote.iWatchDVR.Native.PeerSDK.Peer.Channel.PeerChannel;
import remote.iWatchDVR.Native.PeerSDK.Peer.Peer;

/**
 * The part PTZActivity, ZoomActivity and PlayActivity share: one channel of the app's peer in a
 * GLPanel, fed by the app's dispatcher, and an Event each. The live connection stays; home
 * finishes, and RemoteDVRActivity's onResume sets the live channel mask again.
 */
abstract class ChannelActivity extends DisplayActivity
{
	protected RemoteDVRApplication mApp;
	protected GLPanel mGLView;

	/**
	 * Runs on the Event's thread; the channel mask (37, sent by Visuals) is handled for all.
	 */
	protected void HandleEvent(Message msg, Peer peer)
	{
		// The default only logs, so a subclass that needs other messages must override this.
		Log.i(TAG, "Unsupport Event=" + msg.what);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_channel);

		mApp = (RemoteDVRApplication) getApplication();
		// Cleared on every channel screen's creation, before anything else is set up.
		mApp.m_bForceNoDisconnect = false;
		mPreference = mApp.getPreference();
		mDispatcher = mApp.getDispatcher();
		mStream = mApp.getStream();
		mHandler = new Handler();
		mGLView = (GLPanel) findViewById(R.id.glpanel);
		mEvent = new Event(this, true)
		{
			@Override
			public void HandleMessage(Message msg)
			{
				// The mask is applied only while the application still has a stream; otherwise the
				// message falls through to HandleEvent.
				if (msg.what == PEERSTREAM_SET_CHANNELS_MASK && mStream != null)
					mStream.setChannelMask(msg.arg1, msg.arg2);
				else
					HandleEvent(msg, mPeer);
			}
		};

		findViewById(R.id.button_home).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
	}

	/**
	 * An alarm that came to this screen (onNewIntent) asks first, as on the Z-Wave page.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		if (mHasNotification)
		{
			// Cleared before asking, so a second resume does not show the dialog again.
			mHasNotification = false;
			onNotificationConfirm(getIntent(), this);
		}
	}

	protected void SetChannelName(int channel)
	{
		// A missing peer, a missing channel list, a channel past the end or an empty slot leaves
		// the name text as it is.
		PeerChannel[] chs = (mApp.getPeer() != null) ? mApp.getPeer().getChannels() : null;
		if (chs != null && channel < chs.length && chs[channel] != null)
			((TextView) findViewById(R.id.text_channelName)).setText(chs[channel].getName());
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Native objects are freed first, and the Event after them.
		PeerNativeObjectRelease();
		if (mEvent != null)
			mEvent.release();
	}
}
