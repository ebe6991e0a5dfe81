/*
 * Activities reach the shared peer, stream, dispatcher and preference through getters. createPeer
 * must run before createLiveStream, and disposeAll frees stream, dispatcher and peer in that
 * order. A lifecycle callback tracks the resumed activity. The Z-Wave list and connection flags
 * are public fields that other screens set directly.
 */
package remote.iWatchDVR;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

import remote.iWatchDVR.Native.LibMedia.MediaDispatcher;
import remote.iWatchDVR.Native.PeerSDK.Peer.Peer;
import remote.iWatchDVR.Native.PeerSDK.Peer.Stream.PeerStream;

/**
 * Holds what the activities share: the one peer with its live stream and dispatcher, the live-view
 * preference, the Z-Wave devices and the state of the last connection.
 */
public class RemoteDVRApplication extends Application
{
	public static final String TAG = "__RemoteDVRApplication__";
	/**
	 * Base content URI; getURIById and getURIByUuid append to it.
	 */
	public static final Uri DVR_URI = Uri.parse("content://remote.iWatchDVR.DVRList/dvr");

	Peer mPeer;
	public PeerStream mStream;
	MediaDispatcher mDispatcher;
	Preference mPreference;
	boolean mGotoLoginPage = true;
	// The activity in front, null while none is resumed (read by AppUtility).
	Activity mFrontActivity;

	public ArrayList<ICatchStructZWaveCore> m_ZWaveList = new ArrayList<ICatchStructZWaveCore>();
	public boolean m_bIsZWaveInit = false, m_bIsZWavePanelOpened = false, m_bConnected = false,
			m_bFromOtherActivity = false, m_bForceNoDisconnect = false, m_bErrOccurred = false;
	public String m_sLastID, m_sLastHost, m_sLastName, m_sLastPort, m_sLastUser, m_sLastPass, m_sLastMethod;

	@Override
	public void onCreate()
	{
		super.onCreate();
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks()
		{
			public void onActivityResumed(Activity activity)
			{
				mFrontActivity = activity;
			}

			public void onActivityPaused(Activity activity)
			{
				// Compared with the stored one so that a pause arriving after another activity's
				// resume does not clear it.
				if (mFrontActivity == activity)
					mFrontActivity = null;
			}

			public void onActivityCreated(Activity activity, Bundle state) {}
			public void onActivityStarted(Activity activity) {}
			public void onActivityStopped(Activity activity) {}
			public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
			public void onActivityDestroyed(Activity activity) {}
		});
	}

	public Peer getPeer()
	{
		return mPeer;
	}

	public void createPeer()
	{
		createPeer(ICatchEnumConnectionMethod.IC_METHOD_DVR);
	}

	public void createPeer(ICatchEnumConnectionMethod method)
	{
		Log.i(TAG, "createPeer " + method);
		// The enum's ordinal is what the native peer receives, so the order of the
		// ICatchEnumConnectionMethod constants matters.
		mPeer = new Peer(method.ordinal());
	}

	public void disposePeer()
	{
		if (mPeer != null)
		{
			mPeer.release();
			// Nulled after release so a second call does nothing.
			mPeer = null;
		}
	}

	public void disposeAll()
	{
		Log.i(TAG, "disposeAll");
		// Each member is released and nulled in turn, so repeated calls do nothing more.
		if (mStream != null)
		{
			mStream.release();
			mStream = null;
		}
		if (mDispatcher != null)
		{
			mDispatcher.release();
			mDispatcher = null;
		}
		disposePeer();
	}

	/**
	 * A DVR and an ONVIF device give their live stream the same way.
	 */
	public void createLiveStream(ICatchEnumConnectionMethod method)
	{
		Log.i(TAG, "createLiveStream " + method);
		// method is only logged; mPeer must already exist.
		mStream = new PeerStream();
		mPeer.createLiveStream(mStream);
	}

	public void createMediaDispatcher(int channels, int cpus, GLPanel glView, AudioRender audioRender)
	{
		mDispatcher = new MediaDispatcher(channels, cpus, glView, audioRender);
	}

	public PeerStream getStream()
	{
		return mStream;
	}

	public MediaDispatcher getDispatcher()
	{
		return mDispatcher;
	}

	public Preference getPreference()
	{
		// Created on first use, so callers never get null; createPreference replaces it with fresh
		// defaults.
		if (mPreference == null)
			mPreference = new Preference();
		return mPreference;
	}

	public Preference createPreference()
	{
		mPreference = new Preference();
		return mPreference;
	}

	public Uri getURI()
	{
		return DVR_URI;
	}

	public Uri getURIById(int id)
	{
		return Uri.withAppendedPath(DVR_URI, Integer.toString(id));
	}

	public Uri getURIByUuid(String uuid)
	{
		return DVR_URI.buildUpon().appendPath("uuid").appendPath(uuid).build();
	}

	private static boolean isType(ICatchStructZWaveCore zwave, String generic, String specific)
	{
		// The constant is the receiver, so a null type on the device makes the match fail.
		return generic.equals(zwave.m_sGenericType) && specific.equals(zwave.m_sSpecificType);
	}

	/**
	 * An on/off device (switch, siren), as against a dimmer.
	 */
	public boolean ZWaveIsOutputTB(ICatchStructZWaveCore zwave)
	{
		return isType(zwave, ICatchZWaveActivity.sSwitchGeneric, ICatchZWaveActivity.sSwitchSpecific)
				|| isType(zwave, ICatchZWaveActivity.sSirenGeneric, ICatchZWaveActivity.sSirenSpecific);
	}

	/**
	 * A device the user switches (switch, siren, dimmer), as against a sensor.
	 */
	public boolean ZWaveIsTrigger(ICatchStructZWaveCore zwave)
	{
		return ZWaveIsOutputTB(zwave)
				|| ICatchZWaveActivity.sDimmerGeneric.equals(zwave.m_sGenericType);
	}

	public void ZWaveClean()
	{
		// Also resets the init and panel flags so the next connection starts Z-Wave afresh.
		m_ZWaveList.clear();
		m_bIsZWaveInit = false;
		m_bIsZWavePanelOpened = false;
	}

	public void setGotoLoginPage(boolean value)
	{
		mGotoLoginPage = value;
	}

	/**
	 * True until a DVR is chosen, so a fresh start goes to the login page.
	 */
	public boolean getGotoLoginPage()
	{
		return mGotoLoginPage;
	}

	/**
	 * The live view leaving is the app's exit unless another screen keeps the connection.
	 */
	public boolean isExit()
	{
		return !m_bForceNoDisconnect;
	}

	public void OnErrorOccured()
	{
		Log.w(TAG, "OnErrorOccured");
		// Only sets the flag; nothing here clears it.
		m_bErrOccurred = true;
	}

	public int getAvailableProcessorNumber()
	{
		// Read fresh on each call, as the count can change while the app runs.
		return Runtime.getRuntime().availableProcessors();
	}
}
