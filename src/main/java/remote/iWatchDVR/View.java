/*
 * Position, size and channel are set once by the package-private constructor; Visuals.getView
 * creates these and SimpleVisualDrawing reads them.
 */
package remote.iWatchDVR;

/**
 * One channel pane of a visual, in viewport pixels.
 */
public class View
{
	int mX, mY, mWidth, mHeight, mChannel;

	View(int x, int y, int width, int height, int channel)
	{
		mX = x;
		mY = y;
		mWidth = width;
		mHeight = height;
		mChannel = channel;
	}

	public int X()
	{
		return mX;
	}

	public int Y()
	{
		return mY;
	}

	public int Width()
	{
		return mWidth;
	}

	public int Height()
	{
		return mHeight;
	}

	public int Channel()
	{
		return mChannel;
	}
}
