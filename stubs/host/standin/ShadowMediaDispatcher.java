// Stands in for the decoder part of the native library peersdk-jni (MediaDispatcher): turns the
// frames the stream stand-in receives into the Java-side buffers and asks the GLPanel to render.
package standin;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import remote.iWatchDVR.AudioRender;
import remote.iWatchDVR.GLPanel;
import remote.iWatchDVR.Native.LibMedia.MediaDispatcher;

@Implements(value = MediaDispatcher.class, isInAndroidSdk = false)
public class ShadowMediaDispatcher
{
	byte[][][] mVideo;
	byte[] mAudio;
	volatile GLPanel mGLView;
	AudioRender mAudioRender;
	volatile boolean mReleased;

	@Implementation
	protected void nativeInit(int channels, int core, byte[][][] video_buffer, GLPanel gl_view, byte[] audio_buffer, AudioRender audio_render)
	{
		mVideo = video_buffer;
		mGLView = gl_view;
		mAudio = audio_buffer;
		mAudioRender = audio_render;
	}

	@Implementation
	protected void nativeRelease()
	{
		mReleased = true;
	}

	@Implementation
	public void setGLView(GLPanel gl_view)
	{
		mGLView = gl_view;
	}

	/** A decoded solid-colour frame: Y, U, V planes (w*h, w*h/4, w*h/4), full-range BT.601. */
	void video(int ch, int w, int h, int argb)
	{
		if (mReleased || ch >= mVideo.length)
			return;
		int r = argb >> 16 & 255, g = argb >> 8 & 255, b = argb & 255;
		int[] value = {Math.round(0.299f * r + 0.587f * g + 0.114f * b),
				Math.round(128 - 0.168736f * r - 0.331264f * g + 0.5f * b),
				Math.round(128 + 0.5f * r - 0.418688f * g - 0.081312f * b)};
		for (int k = 0; k < 3; k++)
		{
			byte[] plane = mVideo[ch][k];
			int size = k == 0 ? w * h : w * h / 4;
			if (plane == null || plane.length != size)
				plane = new byte[size];
			Arrays.fill(plane, (byte) Math.max(0, Math.min(255, value[k])));
			mVideo[ch][k] = plane;
		}
	}

	void audio(byte[] pcm)
	{
		if (mReleased)
			return;
		int n = Math.min(pcm.length, mAudio.length);
		System.arraycopy(pcm, 0, mAudio, 0, n);
		if (mAudioRender != null)
			mAudioRender.write(mAudio, n);
	}

	void render()
	{
		GLPanel gl = mGLView;
		if (!mReleased && gl != null)
			gl.doRender();
	}
}
