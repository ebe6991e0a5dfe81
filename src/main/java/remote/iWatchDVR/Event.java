/*
 * Worker thread that runs its own Looper and passes each message it receives to the sub-class's
 * HandleMessage, which handles the peer and stream codes declared here. The constructors start the
 * thread at once, and run() creates mHandler and then notifies anyone waiting, so sendMessage and
 * sendEmptyMessage block until the handler exists. The peer comes from the application, either at
 * construction or later through setPeerObject. release() quits the looper, and DisposePeerAndSelf
 * also asks the application to dispose everything.
 */
package remote.iWatchDVR;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import remote.iWatchDVR.Native.PeerSDK.Peer.Peer;

/*******************************************************/
/**
 * Event's handler
 * Encapsulate run in background thread.
 */
/*******************************************************/
abstract class Event extends Thread
{
	public final static String TAG = "__Event__";

	/*** CONSTANT */
	public final static int PEER_CREATE_AND_CONNECT = 16;

	public final static int PEER_INIT_AND_CONNECT = 17;

	public final static int PEER_INIT_FOR_BACKUP = 18;

	public final static int PEER_INIT = 19;

	public final static int PEER_GET_LOGLIST = 20;

	public final static int PEER_NOTIFICATION_ISREGISTERED = 21;

	public final static int PEER_NOTIFICATION_ENABLE = 22;

	public final static int PEER_NOTIFICATION_IS_SUPPORTED = 23;

	public final static int PEER_DISCONNECT = 24;

	public final static int ONVPEER_CREATE_AND_CONNECT = 25;

	public final static int PEERSTREAM_CREATE_LIVESTREAM = 34;
	public final static int PEERSTREAM_CREATE_RECORDSTREAM = 35;

	public final static int PEERSTREAM_SET_ACTIVE = 36;

	public final static int PEERSTREAM_SET_CHANNELS_MASK = 37;

	public final static int PEERSTREAM_START = 38;

	public final static int PEERSTREAM_PLAY = 39;

	public final static int PEERSTREAM_PAUSE = 40;

	public final static int PEERSTREAM_STEP = 41;

	public final static int PEERSTREAM_SET_SPEED = 44;

	public final static int PEERSTREAM_BACKUP_CALCULATE_REQUIREDSPACE = 45;

	public final static int PEERSTREAM_BACKUP_DOWNLOAD = 46;

	public final static int PEER_NATIVEOBJECT_RELEASE = 64;

	public final static int PEERPTZ_IRISOPEN = 83;

	public final static int PEERPTZ_IRISCLOSE = 84;

	public final static int PEERPTZ_FOCUSIN = 85;

	public final static int PEERPTZ_FOCUSOUT = 86;

	public final static int PEERPTZ_GOPRESET = 87;

	public final static int PEERPTZ_SETPRESET = 88;

	public final static int PEERPTZ_STOP = 89;

	public final static int PEERPTZ_DOENTER = 96;

	public final static int PEERPTZ_MOVE = 80;

	public final static int PEERPTZ_ZOOMIN = 81;

	public final static int PEERPTZ_ZOOMOUT = 82;

	public final static int PEERRELAY_ACTIVATE = 96;

	public final static int PEERRELAY_SWITCH = 97;

	/*** CONSTANT END */


	protected Handler mHandler;

	Peer mPeer = null;

	/**
	 * Stays false unless set by the two-argument constructor.
	 */
	boolean mPeerNotDispose = false;

	protected DisplayActivity mContext;

	Event(Context mContext)
	{
		// The cast throws ClassCastException unless the context is a DisplayActivity.
		this.mContext = (DisplayActivity) mContext;
		// The thread starts before the constructor returns, so mHandler may still be null at that
		// point, which is why the send methods wait.
		this.start();
	}


	Event(Context mContext, boolean peerNotDispose)
	{
		this.mContext = (DisplayActivity) mContext;
		this.mPeerNotDispose = peerNotDispose;
		// The peer is fetched before the thread starts; with the one-argument constructor mPeer
		// stays null until setPeerObject is called.
		InitPeer();
		this.start();
	}


	protected void InitPeer()
	{
		RemoteDVRApplication App = (RemoteDVRApplication) mContext.getApplication();
		mPeer = App.getPeer();
	}


	@Override
	public void run()
	{
		// Looper.prepare must run on this thread before the Handler is built, because the Handler
		// binds to the current thread's looper.
		Looper.prepare();
		// Building the handler and calling notifyAll under the same monitor the senders wait on
		// wakes any sender blocked in wait().
		synchronized (this)
		{
			mHandler = new Handler(new android.os.Handler.Callback()
			{

				@Override
				public boolean handleMessage(Message msg)
				{
					HandleMessage(msg);
					// Returning true tells the Handler that the message is fully handled, so no
					// further dispatch happens.
					return true;
				}
			});

			this.notifyAll();
		}

		try
		{
			// Blocks until release() quits the looper. An exception from HandleMessage ends the
			// loop and is printed, after which the thread finishes.
			Looper.loop();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	public abstract void HandleMessage(Message msg);


	/**
	 * Re-reads the application's current peer, for example on an instance built with the
	 * one-argument constructor.
	 */
	public void setPeerObject()
	{
		RemoteDVRApplication App = (RemoteDVRApplication) mContext.getApplication();
		mPeer = App.getPeer();
	}


	Handler getHandler()
	{
		return mHandler;
	}


	public void sendMessage(Message msg)
	{
		synchronized (this)
		{
			if (mHandler == null)
			{
				try
				{
					// Woken by notifyAll in run(). If interrupted, the stack trace is printed and
					// execution continues.
					this.wait();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}

		// Sent outside the lock, so a slow send does not hold the monitor that run() and release()
		// use.
		mHandler.sendMessage(msg);
	}


	public void sendEmptyMessage(int what)
	{
		synchronized (this)
		{
			if (mHandler == null)
			{
				try
				{
					this.wait();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}

		mHandler.sendEmptyMessage(what);
	}


	protected void DisposePeer()
	{
		// Disposal is requested only when this worker holds a peer, and mPeer itself is not
		// cleared here.
		if (mPeer != null)
		{
			RemoteDVRApplication App = (RemoteDVRApplication) mContext.getApplication();
			App.disposePeer();
		}
	}


	public void DisposePeerAndSelf()
	{
		// The worker's looper is stopped first, then the application disposes all its objects.
		release();
		RemoteDVRApplication App = (RemoteDVRApplication) mContext.getApplication();
		App.disposeAll();
	}


	public void release()
	{
		synchronized (this)
		{
			// Does nothing if run() has not built the handler yet; Looper.quit drops messages that
			// are still queued.
			if (mHandler != null) mHandler.getLooper().quit();
		}
	}


	public Peer Peer()
	{
		return mPeer;
	}
}
