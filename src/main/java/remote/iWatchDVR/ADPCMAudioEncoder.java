/*
 * Sets up microphone capture for two-way talk. start() sizes a byte buffer to whole 640-byte
 * frames, no smaller than the platform minimum, and builds an AudioRecord on the mic with that
 * size; it does not begin recording. stop() only clears mRun.
 */
package remote.iWatchDVR;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

/**
 * The microphone side of two-way talk: 16-bit mono PCM at m_nRate, read into mBuffer in blocks of
 * m_nSize bytes, a multiple of the 640-byte (320-sample) frame RemoteDVRActivity.Twoway_Send
 * encodes. The send loop runs on mThread while mRun is true.
 */
public class ADPCMAudioEncoder
{
	public static final String TAG = "__ADPCMAudioEncoder__";
	static final int FRAME = 640;

	public Thread mThread;
	public AudioRecord mRecorder;
	public volatile boolean mRun = false;
	public byte[] mBuffer;
	public int m_nRate = 8000;
	public int m_nSize;

	public void start()
	{
		int min = AudioRecord.getMinBufferSize(m_nRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// Rounds the minimum up to whole frames, one frame at least: a minimum of 1000 gives (1000
		// + 639) / 640 = 2 frames, 1280 bytes, and a negative error value gives 0 frames, raised
		// to 640 bytes.
		m_nSize = Math.max(1, (min + FRAME - 1) / FRAME) * FRAME;
		mBuffer = new byte[m_nSize];
		mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, m_nRate, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, m_nSize);
		Log.i(TAG, "start: rate=" + m_nRate + " size=" + m_nSize);
	}

	/**
	 * Ends the send loop; it stops the recorder itself.
	 */
	public void stop()
	{
		mRun = false;
	}
}
