/*
 * Plain holder read and written by Visuals, PlayActivity and the popups. Setters store values
 * unchecked, so callers keep divide, visual ID and channel bits consistent.
 */
package remote.iWatchDVR;

/**
 * Live-view state of the current connection: the divide (1, 4, 9, 16) and visual shown, the
 * channel bits streamed, and the device it belongs to. Starts as 2x2 on the first four channels.
 */
public class Preference
{
	int mDivide = 4;
	int mVisualID = 0;
	/**
	 * Bit n stands for channel n; 0xF is channels 0 to 3, the first 2x2 page.
	 */
	int mVideoChbits = 0xF;
	/**
	 * Audio follows one channel, the page's first.
	 */
	int mAudioChBits = 0x1;
	/**
	 * Last active bits sit beside the current ones; Visuals sets both to the same values.
	 */
	int mLastActiveVideoChbits = 0xF;
	int mLastActiveAudioChbits = 0x1;
	/**
	 * Empty until setHost and setPort tie the preference to a device.
	 */
	String mHost = "";
	String mPort = "";

	/**
	 * An ONVIF camera has one channel.
	 */
	public void SetPreferenceForIPCam()
	{
		mDivide = 1;
		mVisualID = 0;
		// Current and last active bits both become channel 0 alone, so a later restore also lands
		// on it.
		mVideoChbits = mLastActiveVideoChbits = 0x1;
		mAudioChBits = mLastActiveAudioChbits = 0x1;
	}

	public int getDivide()
	{
		return mDivide;
	}

	public void setDivide(int divide)
	{
		mDivide = divide;
	}

	public int getVisualID()
	{
		return mVisualID;
	}

	public void setVisualID(int id)
	{
		mVisualID = id;
	}

	public int getVideoChbits()
	{
		return mVideoChbits;
	}

	public void setVideoChbits(int bits)
	{
		mVideoChbits = bits;
	}

	public int getAudioChBits()
	{
		return mAudioChBits;
	}

	public void setAudioChBits(int bits)
	{
		mAudioChBits = bits;
	}

	public int getLastActiveVideoChbits()
	{
		return mLastActiveVideoChbits;
	}

	public void setLastActiveVideoChbits(int bits)
	{
		mLastActiveVideoChbits = bits;
	}

	public int getLastActiveAudioChbits()
	{
		return mLastActiveAudioChbits;
	}

	public void setLastActiveAudioChbits(int bits)
	{
		mLastActiveAudioChbits = bits;
	}

	public String getHost()
	{
		return mHost;
	}

	public void setHost(String host)
	{
		mHost = host;
	}

	public String getPort()
	{
		return mPort;
	}

	public void setPort(String port)
	{
		mPort = port;
	}
}
