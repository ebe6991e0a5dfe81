/*
 * Builds the live view's control popup. Buttons open the PTZ, zoom and Z-Wave screens with the
 * stored connection data, and another switches the live panel to the Z-Wave bottom panel. Toggles
 * drive push notification and the first relay. Relay reads and writes run on new threads, and only
 * the read posts its result back to the UI thread. SetConnectionData must run before an open
 * button is tapped, or the extras carry nulls.
 */
package remote.iWatchDVR;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ToggleButton;

import remote.iWatchDVR.Native.PeerSDK.Peer.IO.PeerRelay;

/**
 * PTZ, zoom, push notification, relay and Z-Wave controls of the live view.
 */
public class PopupWindowControl extends PopupWindowBase
{
	public static final String TAG = "__PopupWindowControl__";

	ToggleButton mNotification;
	ToggleButton mRelay;
	/**
	 * Filled by SetConnectionData and passed as extras by OpenListener.
	 */
	String mHost, mPort, mAcc, mPwd;

	public PopupWindowControl(RemoteDVRActivity activity, int layoutId)
	{
		super(activity, layoutId);
		findViewById(R.id.button_ptz).setOnClickListener(new OpenListener(PTZActivity.class));
		findViewById(R.id.button_zoom).setOnClickListener(new OpenListener(ZoomActivity.class));
		findViewById(R.id.button_zwave).setOnClickListener(new OpenListener(ICatchZWaveActivity.class));

		findViewById(R.id.button_smartpanel).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				dismiss();
				// Same as the panel's own Smart Panel button, from the live panel side
				View live = mActivity.findViewById(R.id.panel_live);
				// Marks the Z-Wave panel as open in the shared application state.
				mActivity.mApp.m_bIsZWavePanelOpened = true;
				mActivity.findViewById(R.id.panel_live_bottom_zwave).setVisibility(View.VISIBLE);
				live.setVisibility(View.GONE);
				// A height of 0, as before layout, is passed as -1.
				mActivity.CreateZWavelBottomPanel(live.getHeight() > 0 ? live.getHeight() : -1);
			}
		});

		mNotification = (ToggleButton) findViewById(R.id.toggle_notification);
		mNotification.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// isChecked already reflects the tap when onClick runs, so the new state is sent.
				mActivity.EnablePushNotification(mNotification.isChecked());
			}
		});

		mRelay = (ToggleButton) findViewById(R.id.toggle_relay);
		mRelay.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Captured before the thread starts so the value sent is the state at tap time.
				final boolean on = mRelay.isChecked();
				new Thread()
				{
					public void run()
					{
						try
						{
							// Any failure, a null peer or no relay included, lands in the catch
							// and is only logged; the toggle stays as the user left it.
							mActivity.mApp.getPeer().getRelays()[0].setStatus(on);
						}
						catch (Exception e)
						{
							Log.e(TAG, "relay switch failed");
						}
					}
				}.start();
			}
		});
	}

	class OpenListener implements View.OnClickListener
	{
		Class<?> mClass;

		OpenListener(Class<?> c)
		{
			mClass = c;
		}

		public void onClick(View v)
		{
			dismiss();
			Intent intent = new Intent(mActivity, mClass);
			intent.putExtra("sHost", mHost);
			intent.putExtra("sPort", mPort);
			intent.putExtra("sAcc", mAcc);
			intent.putExtra("sPwd", mPwd);
			if (mClass == ZoomActivity.class)
				mActivity.m_bFromZoomMode = true;
			// Called before startActivity, ahead of the live view pausing.
			mActivity.setNoDisconnected(true);
			mActivity.startActivity(intent);
		}
	}

	public void SetPTZEnable(boolean enable)
	{
		findViewById(R.id.button_ptz).setEnabled(enable);
	}

	public void SetZoomEnable(boolean enable)
	{
		findViewById(R.id.button_zoom).setEnabled(enable);
	}

	public void InitializeNotificationButton(boolean supported, boolean registered)
	{
		// Unsupported hides and disables the toggle, yet its checked state is still set to
		// registered.
		mNotification.setVisibility(supported ? View.VISIBLE : View.GONE);
		mNotification.setEnabled(supported);
		mNotification.setChecked(registered);
	}

	public void InitializeRelay(boolean permission)
	{
		mRelay.setVisibility(permission ? View.VISIBLE : View.GONE);
		// Without permission no status read is made.
		if (!permission)
			return;
		// The relay's state is the device's: read it off the UI thread
		new Thread()
		{
			public void run()
			{
				try
				{
					PeerRelay relay = mActivity.mApp.getPeer().getRelays()[0];
					final boolean on = relay.getStatus();
					mActivity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							// setChecked does not fire the click listener, so showing the device
							// state sends nothing back.
							mRelay.setChecked(on);
						}
					});
				}
				catch (Exception e)
				{
					Log.e(TAG, "relay status failed");
				}
			}
		}.start();
	}

	public void SetConnectionData(String host, String port, String user, String pass)
	{
		mHost = host;
		mPort = port;
		mAcc = user;
		mPwd = pass;
		// Also hands the connection to the Z-Wave live pane fragment.
		getLivePane().SetApplication(mActivity.mApp, host, port, user, pass);
	}

	public void ZWaveSupported()
	{
		findViewById(R.id.button_zwave).setVisibility(View.VISIBLE);
		findViewById(R.id.button_smartpanel).setVisibility(View.VISIBLE);
		getLivePane().SlidingPaneZWaveSupported(mActivity);
	}

	public void ZWaveUnsupported()
	{
		findViewById(R.id.button_zwave).setVisibility(View.GONE);
		findViewById(R.id.button_smartpanel).setVisibility(View.GONE);
		getLivePane().SlidingPaneZWaveUnsupported();
	}

	private ICatchZWaveLivePane getLivePane()
	{
		// Looked up on each call from the activity's fragment manager by its container id.
		return (ICatchZWaveLivePane) mActivity.getFragmentManager().findFragmentById(R.id.zwave_live_pane);
	}
}
