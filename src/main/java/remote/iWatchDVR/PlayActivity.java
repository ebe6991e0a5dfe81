/*
 * Opens a recorded playback in three steps. onCreate narrows a fresh preference to the requested
 * channel, mutes and forgets the inherited stream, and posts a create message. HandleEvent builds
 * the recorded stream on the peer and starts it. PeerNativeObjectRelease tears it down.
 */
package remote.iWatchDVR;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import remote.iWatchDVR.Native.PeerSDK.Peer.Peer;
import remote.iWatchDVR.Native.PeerSDK.Peer.Stream.PeerStream;
import remote.iWatchDVR.Native.PeerSDK.Type.DateTime;

/**
 * Plays the recording of channel NChannel from NDateTime (seconds) in its own recorded stream,
 * shown 1x1. The live stream's mask stays off until RemoteDVRActivity resumes.
 */
public class PlayActivity extends ChannelActivity
{
	public static final String TAG = "__PlayActivity__";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		int channel = getIntent().getIntExtra("NChannel", 0);
		// Missing extras fall back to channel 0 and time 0.
		long lTime = getIntent().getLongExtra("NDateTime", 0);
		Log.i(TAG, "play channel " + channel + " from " + lTime);

		// GLPanel builds its visual from the preference: 1x1 on the channel, in one of its own, so
		// live view keeps its page.
		mPreference = new Preference();
		mPreference.setDivide(1);
		// Only the one channel's bit is set: channel 3 gives 0x8.
		mPreference.setVideoChbits(1 << channel);
		SetChannelName(channel);

		// The inherited stream gets an empty mask and is dropped; mStream stays null until
		// HandleEvent succeeds, so release has nothing to free if creation fails.
		if (mStream != null)
			mStream.setChannelMask(0, 0);
		mStream = null;

		Message msg = Message.obtain();
		msg.what = Event.PEERSTREAM_CREATE_RECORDSTREAM;
		msg.arg1 = channel;
		msg.obj = Long.valueOf(lTime);
		mEvent.sendMessage(msg);
	}

	@Override
	protected void HandleEvent(Message msg, Peer peer)
	{
		if (msg.what != Event.PEERSTREAM_CREATE_RECORDSTREAM || peer == null)
			return;
		PeerStream stream = new PeerStream();
		// On failure the unused PeerStream is released here, since mStream never takes it.
		if (peer.createRecordedStream(new DateTime((Long) msg.obj), stream))
		{
			stream.setDispatcher(mDispatcher);
			stream.setChannelMask(1 << msg.arg1, 0);
			stream.start();
			mStream = stream;
		}
		else
		{
			Log.w(TAG, "no recording");
			stream.release();
		}
	}

	@Override
	public void PeerNativeObjectRelease()
	{
		if (mStream != null)
		{
			// The mask is cleared and the listener removed before release; nulling afterwards
			// makes a second call do nothing.
			mStream.setChannelMask(0, 0);
			mStream.deleteStreamListener();
			mStream.release();
			mStream = null;
		}
	}
}
