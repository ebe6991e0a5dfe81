/*
 * Main and sub stream buttons post PEERSTREAM_SET_ACTIVE to the activity's event handler. Audio
 * and talk toggles send UI messages to the activity. Both toggles are hidden for an ONVIF
 * connection.
 */
package remote.iWatchDVR;

import android.os.Message;
import android.view.View;
import android.widget.ToggleButton;

/**
 * Main/sub stream, audio on/off and two-way talk.
 */
public class PopupWindowStream extends PopupWindowBase
{
	ToggleButton mAudio;
	ToggleButton mTalk;

	public PopupWindowStream(RemoteDVRActivity activity, int layoutId)
	{
		super(activity, layoutId);
		// 0 picks the main stream and 1 the sub stream, carried in arg1.
		findViewById(R.id.button_stream_main).setOnClickListener(new StreamListener(0));
		findViewById(R.id.button_stream_sub).setOnClickListener(new StreamListener(1));

		mAudio = (ToggleButton) findViewById(R.id.toggle_audio);
		mAudio.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The toggle's state after the tap picks play or pause.
				mActivity.sendUIMessage(mAudio.isChecked() ? DisplayActivity.AUDIO_PLAY : DisplayActivity.AUDIO_PAUSE);
			}
		});

		mTalk = (ToggleButton) findViewById(R.id.toggle_talk);
		mTalk.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				mActivity.sendUIMessage(mTalk.isChecked() ? DisplayActivity.TWOWAY_START : DisplayActivity.TWOWAY_STOP);
			}
		});
	}

	class StreamListener implements View.OnClickListener
	{
		int mActive;

		StreamListener(int active)
		{
			mActive = active;
		}

		public void onClick(View v)
		{
			dismiss();
			Message msg = Message.obtain();
			msg.what = Event.PEERSTREAM_SET_ACTIVE;
			msg.arg1 = mActive;
			mActivity.getEvent().sendMessage(msg);
		}
	}

	public void DoTwoWayStop(RemoteDVRActivity activity)
	{
		activity.sendUIMessage(DisplayActivity.TWOWAY_STOP);
		// Unchecks the toggle without a click, so the stop is sent only once.
		mTalk.setChecked(false);
	}

	public void DoSoundUI(ICatchEnumConnectionMethod method)
	{
		// Only ONVIF hides them; every other method shows them.
		int visibility = (method == ICatchEnumConnectionMethod.IC_METHOD_ONVIF) ? View.GONE : View.VISIBLE;
		mAudio.setVisibility(visibility);
		mTalk.setVisibility(visibility);
	}
}
