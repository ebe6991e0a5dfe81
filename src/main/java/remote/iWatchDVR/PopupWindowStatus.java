/*
 * Shows a grid of per-channel cells, four to a row. Video loss and motion are each kept as one bit
 * per channel in an int mask. Each update call merges set and cleared bits and then redraws every
 * cell.
 */
package remote.iWatchDVR;

import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A cell a channel showing its video loss and motion.
 */
public class PopupWindowStatus extends PopupWindowBase
{
	TextView[] mCells;
	int mLoss = 0;
	int mMotion = 0;

	public PopupWindowStatus(RemoteDVRActivity activity, int layoutId, int channels)
	{
		super(activity, layoutId);
		LinearLayout list = (LinearLayout) findViewById(R.id.popup_list);
		LinearLayout row = null;
		mCells = new TextView[channels];
		for (int ch = 0; ch < channels; ch++)
		{
			// Every fourth channel starts a new row; channel 0 always creates the first, so row is
			// set before use.
			if (ch % 4 == 0)
			{
				row = new LinearLayout(activity);
				list.addView(row);
			}
			mCells[ch] = new TextView(activity);
			mCells[ch].setPadding(8, 8, 8, 8);
			row.addView(mCells[ch]);
		}
		update();
	}

	public void updateChannelVideoLossStatus(int active, int deactive)
	{
		// Bits in active are set, then bits in deactive cleared, so a channel in both ends
		// cleared: 0101 | 0010 gives 0111, and & ~0100 gives 0011.
		mLoss = (mLoss | active) & ~deactive;
		update();
	}

	public void updateChannelMotionStatus(int active, int deactive)
	{
		mMotion = (mMotion | active) & ~deactive;
		update();
	}

	private void update()
	{
		for (int ch = 0; ch < mCells.length; ch++)
		{
			boolean loss = (mLoss & (1 << ch)) != 0;
			boolean motion = (mMotion & (1 << ch)) != 0;
			mCells[ch].setText(String.format("%02d", ch + 1)
					+ (loss ? " " + mActivity.getString(R.string.popup_status_loss) : "")
					+ (motion ? " " + mActivity.getString(R.string.popup_status_motion) : ""));
			mCells[ch].setTextColor(Color.WHITE);
			// Loss takes precedence over motion for the background colour.
			mCells[ch].setBackgroundColor(loss ? Color.DKGRAY : (motion ? Color.RED : Color.BLACK));
		}
	}
}
