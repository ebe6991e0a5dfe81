/*
 * Keeps the current layout and page, wraps page numbers, and derives channel bits from them. show
 * is the one place where this state, the preference and the stream request change. getView turns a
 * page into pane rectangles for drawing.
 */
package remote.iWatchDVR;

import android.os.Message;
import android.util.Log;

/**
 * The layouts (1, 4, 9 or 16 panes) and their pages. A page of 2x2 holds 4 channels, of 3x3 8
 * channels (all 9 on a 9-channel DVR), of 4x4 16, of 1x1 one. Every move stores the layout and its
 * channel bits in the preference and asks the stream for those channels.
 */
public class Visuals
{
	public final static String TAG = "__Visuals__";

	protected DisplayActivity mContext;
	protected GLPanel mPanel;
	protected int mChannels;
	protected int mDivide;
	protected int mVisualID;

	public Visuals(DisplayActivity context, GLPanel panel, int channels, int orientation, int divide, int lastVideoChbits)
	{
		mContext = context;
		mPanel = panel;
		mChannels = channels;
		// Any divide other than 1, 9 or 16 is treated as 4.
		if (divide != 1 && divide != 9 && divide != 16)
			divide = 4;
		// The page comes from the lowest stored channel: bits 0x30 in 2x2 give channel 4, page 1.
		// Passing the stored bits on skips the stream request when they match that page.
		int id = Integer.numberOfTrailingZeros(lastVideoChbits) / perPage(divide);
		show(divide, id, lastVideoChbits);
	}

	public void next1x1Visual()
	{
		nextVisual(1);
	}

	public void next2x2Visual()
	{
		nextVisual(4);
	}

	public void next3x3Visual()
	{
		nextVisual(9);
	}

	public void next4x4Visual()
	{
		nextVisual(16);
	}

	public void next1x1Visual(int id)
	{
		// -1 has every bit set, so it differs from any page's bits below 32 channels and an
		// explicit jump always asks the stream.
		show(1, id, -1);
	}

	public void next2x2Visual(int id)
	{
		show(4, id, -1);
	}

	public void next3x3Visual(int id)
	{
		show(9, id, -1);
	}

	public void next4x4Visual(int id)
	{
		show(16, id, -1);
	}

	/**
	 * The same layout moves to its next page; another layout opens on the page holding the first
	 * channel shown now.
	 */
	protected void nextVisual(int divide)
	{
		// On 16 channels, going from 2x2 page 3 (channels 12 to 15) to 1x1 gives page 3*4/1 = 12,
		// channel 12.
		show(divide, divide == mDivide ? mVisualID + 1 : mVisualID * perPage(mDivide) / perPage(divide), -1);
	}

	protected int perPage(int divide)
	{
		// A 3x3 page holds 8 channels, except on a 9-channel device.
		return divide == 9 && mChannels != 9 ? 8 : divide;
	}

	/**
	 * Ids below 0 go to the last page, ids past the end to the first. The stream is asked for the
	 * page's channels unless it already has them (lastVideoChbits).
	 */
	protected void show(int divide, int id, int lastVideoChbits)
	{
		// Pages round up: 16 channels at 8 per page give 2, and 10 channels at 4 per page give 3.
		int pages = (mChannels + perPage(divide) - 1) / perPage(divide);
		if (id < 0)
			id = pages - 1;
		else if (id >= pages)
			id = 0;
		mDivide = divide;
		mVisualID = id;
		int first = id * perPage(divide);
		int video = 0;
		for (int ch = first; ch < first + perPage(divide) && ch < mChannels; ch++)
			video |= 1 << ch;
		// Audio follows the page's first channel.
		int audio = 1 << first;
		Log.i(TAG, "divide=" + divide + ", visualID=" + id + ", videoBits=" + video);

		Preference preference = mContext.getPreference();
		preference.setDivide(divide);
		preference.setVisualID(id);
		preference.setVideoChbits(video);
		preference.setAudioChBits(audio);
		preference.setLastActiveVideoChbits(video);
		preference.setLastActiveAudioChbits(audio);

		// Without an event handler only the preference changes.
		if (video != lastVideoChbits && mContext.getEvent() != null) {
			Message msg = Message.obtain();
			msg.what = Event.PEERSTREAM_SET_CHANNELS_MASK;
			msg.arg1 = video;
			msg.arg2 = audio;
			mContext.getEvent().sendMessage(msg);
		}
	}

	/**
	 * The panes of a page in viewport pixels; a page's last panes stay empty when it has fewer
	 * channels.
	 */
	public View[] getView(int divide, int visualID)
	{
		// n panes per side, 3 for divide 9; pane i sits in column i % n and row i / n.
		int n = (int) Math.sqrt(divide);
		int first = visualID * perPage(divide);
		// A page past the last channel gives count 0 and an empty array.
		int count = Math.max(0, Math.min(perPage(divide), mChannels - first));
		NativeGLRender render = mPanel.getRender();
		int w = render.getViewPortWidth(), h = render.getViewPortHeight();
		View[] views = new View[count];
		for (int i = 0; i < count; i++)
			views[i] = new View(i % n * w / n, i / n * h / n, w / n, h / n, first + i);
		return views;
	}

	public View[] getVisual()
	{
		return getView(mDivide, mVisualID);
	}
}
