/*
 * Java handle of a native stream: the constructor runs nativeInit, the setters choose the
 * dispatcher, channel masks and active stream, start() begins delivery, and release() frees the
 * native side.
 */
package remote.iWatchDVR.Native.PeerSDK.Peer.Stream;

import remote.iWatchDVR.Native.LibMedia.MediaDispatcher;
import remote.iWatchDVR.Native.NativeBaseObject;

/**
 * A live or recorded stream of the recorder. Peer.createLiveStream or createRecordedStream binds
 * it; its native overrides of the video and audio hooks make those setters register with native
 * code.
 */
public class PeerStream extends NativeBaseObject
{
	public static final String TAG = "__PeerStream__";

	/**
	 * Public flag that nothing in this class sets or reads.
	 */
	public boolean firstFrameGot = false;

	public PeerStream()
	{
		// The native side is created with the object, so each PeerStream holds its own native
		// stream from construction.
		nativeInit();
	}

	public void release()
	{
		nativeRelease();
	}

	protected native void nativeInit();

	protected native void nativeRelease();

	protected native void addVideoArrivedEventListener(VideoArrivedEventListener l);

	protected native void addAudioArrivedEventListener(AudioArrivedEventListener l);

	public native void deleteStreamListener();

	public native void setDispatcher(MediaDispatcher dispatcher);

	public native void setChannelMask(int video_mask, int audio_mask);

	/**
	 * 0 is the main stream, 1 the sub stream.
	 */
	public native void setActive(int active);

	public native void start();
}
