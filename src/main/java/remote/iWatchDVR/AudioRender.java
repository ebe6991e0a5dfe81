/*
 * Wraps one streaming AudioTrack for the live audio. Every method synchronizes on the instance and
 * checks the track for null, so a write can never reach a released track, and after release() each
 * call does nothing.
 */
package remote.iWatchDVR;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

/**
 * Plays the decoded audio of the live stream: 16-bit mono PCM at SAMPLE_RATE, handed over by the
 * media dispatcher through write().
 */
public class AudioRender
{
	public static final String TAG = "__AudioRender__";
	public static final int SAMPLE_RATE = 8000;

	AudioTrack mTrack;

	public AudioRender()
	{
		int size = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// The buffer is at least 8 KiB; at 8000 samples of 2 bytes per second that holds 8192 /
		// 16000, about half a second of sound.
		mTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 8 * 1024), AudioTrack.MODE_STREAM);
	}

	public synchronized void play()
	{
		if (mTrack != null)
			mTrack.play();
	}

	public synchronized void pause()
	{
		if (mTrack != null)
			mTrack.pause();
	}

	public synchronized void release()
	{
		Log.i(TAG, "release");
		if (mTrack != null)
		{
			mTrack.release();
			// Dropping the reference is what turns later play, pause and write calls into no-ops.
			mTrack = null;
		}
	}

	/**
	 * Called by the dispatcher with size bytes of decoded PCM; nothing plays after release().
	 */
	public synchronized void write(byte[] pcm, int size)
	{
		if (mTrack != null)
			mTrack.write(pcm, 0, size);
	}
}
