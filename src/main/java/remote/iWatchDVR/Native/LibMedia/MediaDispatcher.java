/*
 * Bridges a native media pipeline to the app. The constructor allocates Java-side byte buffers for
 * per-channel video and for audio, then hands them to nativeInit along with the GL view and the
 * audio renderer. Each listener setter stores its listener in a field and also registers it
 * natively through the matching add method. release hands teardown to nativeRelease, and the
 * remaining native methods swap the view or renderer or work on a single channel.
 */
package remote.iWatchDVR.Native.LibMedia;

import remote.iWatchDVR.AudioRender;
import remote.iWatchDVR.GLPanel;
import remote.iWatchDVR.Native.NativeObject;
import remote.iWatchDVR.Native.PeerSDK.Type.DateTime;

public class MediaDispatcher extends NativeObject
{

	public static final String TAG = "__MediaDispatcher__";

	public interface VideoDecodeEventListener
	{
		public void onVideoDecode(MediaDispatcher sender);
	}

	protected VideoDecodeEventListener mVideoDecodeEventListener;

	public void setVideoDecodeEventListener(VideoDecodeEventListener l)
	{
		mVideoDecodeEventListener = l;
		addVideoDecodeEventListener(l);
	}

	public interface AudioDecodeEventListener
	{
		public void onAudioDecode(MediaDispatcher sender);
	}

	protected AudioDecodeEventListener mAudioDecodeEventListener;

	public void setAudioDecodeEventListener(AudioDecodeEventListener l)
	{
		mAudioDecodeEventListener = l;
		addAudioDecodeEventListener(l);
	}

	public MediaDispatcher(int channels, int core, GLPanel gl_view, AudioRender audio_render)
	{
		// Each channel gets three slots whose inner arrays stay null here; nothing in this class
		// fills them.
		mVideoBuffer = new byte[channels][3][];
		// The audio buffer has a fixed size of 8 * 1024 = 8192 bytes, whatever the channel count.
		mAudioBuffer = new byte[8 * 1024];
		// The buffers are created before this call, so nativeInit receives the same array objects
		// that the fields below keep referenced.
		nativeInit(channels, core, mVideoBuffer, gl_view, mAudioBuffer, audio_render);
	}

	public void release()
	{
		nativeRelease();
	}

	protected native void addVideoDecodeEventListener(VideoDecodeEventListener l);

	protected native void addAudioDecodeEventListener(AudioDecodeEventListener l);

	protected native void nativeInit(int channels, int core, byte[][][] video_buffer, GLPanel gl_view, byte[] audio_buffer, AudioRender audio_render);

	protected native void nativeRelease();

	public native void setGLView(GLPanel gl_view);

	public native void setAudioRender(AudioRender audio_render);

	public native void setHQ(int channel);

	public native DateTime getVideoTimeStamp(int channel);

	byte[][][] mVideoBuffer;
	byte[] mAudioBuffer;
}
