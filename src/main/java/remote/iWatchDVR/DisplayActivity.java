/*
 * Base activity that holds the objects its sub-classes fill in (media dispatcher, UI handler,
 * Event worker, preferences, stream) and exposes them through getters. PTZ, visual-switch and
 * touch hooks only log, and the int hooks return -1. One progress dialog slot is managed by
 * ShowDialog, SetDialogMessage and DismissDialog, and onPause closes it. Connection and preparing
 * flags are written under the activity's lock. sendUIMessage posts to mHandler, so a sub-class
 * must assign mHandler before any of those calls.
 */
package remote.iWatchDVR;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import remote.iWatchDVR.Native.LibMedia.MediaDispatcher;
import remote.iWatchDVR.Native.PeerSDK.Peer.Stream.PeerStream;

/*******************************************************/
/**
 * A super class, giving all VisualActivity sub-classes default no-op
 * *PTZ* and visual switching methods, so sub-classes need fewer lines of code
 */
/*******************************************************/
public class DisplayActivity extends BaseNotificationActivity
{

	/**
	 * "what" codes for the UI handler.
	 */
	public static final int CHANNELNAME_SET = 161;
	public static final int PANEL_INIT = 162;
	public static final int AUDIO_PAUSE = 163;
	public static final int AUDIO_PLAY = 164;
	public static final int TWOWAY_START = 165;
	public static final int TWOWAY_STOP = 166;

	public static final int VISUALS_INIT = 0x1010;

	/**
	 * Creates nothing and reports success unless a sub-class overrides it.
	 */
	public boolean PeerNativeObjectInitialize(boolean doCreate)
	{
		// Returns true whatever doCreate is, so callers treat the base class as already
		// initialized.
		return true;
	}


	public void PeerNativeObjectRelease()
	{
	}

	protected static final String TAG = "__DisplayActivity__";

	public void goPTZForUTC()
	{
		Log.i(TAG, "goPTZForUTC, Do Nothing");
	}

	public void gotoNextVisaul(int current, int next)
	{
		Log.i(TAG, "gotoNextVisaul, do nothing");
	}

	public void gotoNextVisual(int next)
	{
		Log.i(TAG, "gotoNextVisual, do nothing");
	}

	public int getNextDivide()
	{
		Log.i(TAG, "getNextDivide, do nothing");
		// -1 is the only base-class result; sub-classes override this to return a real value.
		return -1;
	};

	public int getOnTouchChannel(int x, int y)
	{
		Log.i(TAG, "getOnTouchChannel, do nothing");
		return -1;
	};

	@Override
	public void onPause()
	{
		super.onPause();
		// The slot can be null if no dialog was ever shown or if DismissDialog already cleared it.
		if (null != mProgressDialog && mProgressDialog.isShowing())
		{
			mProgressDialog.dismiss();
		}
	}

	protected MediaDispatcher mDispatcher;
	protected Handler mHandler;
	protected Event mEvent;
	protected Preference mPreference;
	protected PeerStream mStream;
	ProgressDialog mProgressDialog;

	/**
	 * The setters write these under the activity's monitor, while IsConnected and Preparing read
	 * them without taking it.
	 */
	boolean mPreparing = false, mConnected = false;

	protected boolean IsConnected()
	{
		return mConnected;
	}

	protected void SetConnected(boolean value)
	{
		synchronized (this)
		{
			mConnected = value;
		}
	}

	protected boolean Preparing()
	{
		return mPreparing;
	}

	protected void SetPreparing(boolean value)
	{
		synchronized (this)
		{
			mPreparing = value;
		}
	}

	public void ShowDialog(int resID)
	{
		try
		{
			// If the constructor throws, the old reference stays. If setMessage or show throws,
			// mProgressDialog holds the new dialog even though it was never shown, and the error
			// is only logged.
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(getResources().getString(resID));
			mProgressDialog.show();
		}
		catch (Exception e)
		{
			Log.e(TAG, "CANNOT SHOW DIALOG");
		}
	}

	public void DismissDialog()
	{
		if (mProgressDialog != null)
		{
			mProgressDialog.dismiss();
			// Clearing the slot makes onPause and SetDialogMessage skip the dialog that was just
			// closed.
			mProgressDialog = null;
		}
	}

	public void SetDialogMessage(int resID)
	{
		if (null != mProgressDialog)
			mProgressDialog.setMessage(getResources().getString(resID));
	}

	public void sendUIMessage(int what, int arg1)
	{
		// Message.obtain takes a message from the platform pool instead of allocating a new one.
		Message msg = Message.obtain();
		msg.what = what;
		msg.arg1 = arg1;
		// The message runs later on mHandler's looper thread, not inside this call.
		mHandler.sendMessage(msg);
	}


	public void sendUIMessage(int what)
	{
		Message msg = Message.obtain();
		msg.what = what;
		mHandler.sendMessage(msg);
	}


	public void sendUIMessage(Message msg)
	{
		mHandler.sendMessage(msg);
	}


	public MediaDispatcher getMeidaDispatcher()
	{
		return mDispatcher;
	}


	public Handler getHandler()
	{
		return mHandler;
	}

	public Event getEvent()
	{
		return mEvent;
	}


	public Preference getPreference()
	{
		return mPreference;
	}


	public PeerStream getStream()
	{
		return mStream;
	}
}
