// Stands in for the stream part of the native library peersdk-jni (PeerStream): tells the DVR
// (StandInDvr) its channel mask and main/sub choice and, while started, fetches its frames.
package standin;

import java.util.Base64;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.w3c.dom.Element;

import remote.iWatchDVR.Native.LibMedia.MediaDispatcher;
import remote.iWatchDVR.Native.NativeBaseObject;
import remote.iWatchDVR.Native.PeerSDK.Peer.Stream.PeerStream;

/**
 * Every 100 ms the running stream asks the device what it shows, hands video to the dispatcher,
 * fires video-arrived, asks for a render, then hands audio over and fires audio-arrived. It stops
 * when released or its listeners are deleted, or when the device is gone.
 */
@Implements(value = PeerStream.class, isInAndroidSdk = false)
public class ShadowPeerStream
{
	@RealObject
	PeerStream mReal;
	ShadowPeer mPeer;
	int mId;
	volatile MediaDispatcher mDispatcher;
	volatile NativeBaseObject.VideoArrivedEventListener mVideoListener;
	volatile NativeBaseObject.AudioArrivedEventListener mAudioListener;
	volatile Thread mThread;

	Element send(String command)
	{
		return mPeer == null ? null : mPeer.send("<" + command + " Stream='" + mId + "'/>");
	}

	@Implementation
	protected void nativeRelease()
	{
		mThread = null;
		send("CloseStream");
	}

	@Implementation
	protected void addVideoArrivedEventListener(NativeBaseObject.VideoArrivedEventListener l)
	{
		mVideoListener = l;
	}

	@Implementation
	protected void addAudioArrivedEventListener(NativeBaseObject.AudioArrivedEventListener l)
	{
		mAudioListener = l;
	}

	@Implementation
	public void deleteStreamListener()
	{
		mVideoListener = null;
		mAudioListener = null;
		mThread = null;
	}

	@Implementation
	public void setDispatcher(MediaDispatcher dispatcher)
	{
		mDispatcher = dispatcher;
	}

	@Implementation
	public void setChannelMask(int video_mask, int audio_mask)
	{
		send("SetChannelMask Video='" + video_mask + "' Audio='" + audio_mask + "'");
	}

	@Implementation
	public void setActive(int active)
	{
		send("SetActive Active='" + active + "'");
	}

	@Implementation
	public void start()
	{
		if (!ShadowPeer.ok(send("StartStream")) || mThread != null)
			return;
		mThread = new Thread("peer-stream")
		{
			@Override
			public void run()
			{
				while (mThread == this)
				{
					Element r = send("GetFrames");
					if (r == null)
						break;
					try
					{
						deliver(r);
						Thread.sleep(100);
					}
					catch (InterruptedException e)
					{
						break;
					}
					catch (RuntimeException e)
					{
						e.printStackTrace();
					}
				}
			}
		};
		mThread.setDaemon(true);
		mThread.start();
	}

	void deliver(Element r)
	{
		MediaDispatcher d = mDispatcher;
		ShadowMediaDispatcher dispatcher = d == null ? null : (ShadowMediaDispatcher) Shadow.extract(d);
		boolean video = false;
		for (Element e : StandInDvr.children(r))
			if (e.getTagName().equals("Video"))
			{
				video = true;
				if (dispatcher != null)
					dispatcher.video(StandInDvr.num(e, "Channel"), StandInDvr.num(r, "Width"),
							StandInDvr.num(r, "Height"), StandInDvr.num(e, "Colour"));
			}
		NativeBaseObject.VideoArrivedEventListener vl = mVideoListener;
		if (video && vl != null)
			vl.onVideoArrived(mReal);
		if (video && dispatcher != null)
			dispatcher.render();
		for (Element e : StandInDvr.children(r))
			if (e.getTagName().equals("Audio"))
			{
				if (dispatcher != null)
					dispatcher.audio(Base64.getDecoder().decode(e.getAttribute("Data")));
				NativeBaseObject.AudioArrivedEventListener al = mAudioListener;
				if (al != null)
					al.onAudioArrived(mReal);
			}
	}
}
