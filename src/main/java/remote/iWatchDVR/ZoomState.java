/*
 * Stores the zoom window as a RectF against a fixed picture Size; both setters go through
 * keepInside, which clamps and then notifies.
 */
package remote.iWatchDVR;

import android.graphics.Rect;
import android.graphics.RectF;

import java.util.Observable;

import remote.iWatchDVR.Type.Size;

/**
 * The zoom window into the full picture. Every change keeps the window inside the picture and
 * notifies the observers.
 */
public class ZoomState extends Observable
{
	private RectF mZoomView;
	private Size mDimension;

	public ZoomState(Rect view, Size dimension)
	{
		mZoomView = new RectF(view);
		mDimension = dimension;
	}

	public RectF getZoomView()
	{
		return mZoomView;
	}

	public Size getZoomDemision()
	{
		return mDimension;
	}

	public void setZoomView(int x, int y, float w, float h)
	{
		// Width and height are capped at the picture's size first, so the window always fits.
		keepInside(x, y, Math.min(w, mDimension.width), Math.min(h, mDimension.height));
	}

	public void setZoomViewPanTile(float dx, float dy)
	{
		keepInside(mZoomView.left + dx, mZoomView.top + dy, mZoomView.width(), mZoomView.height());
	}

	private void keepInside(float x, float y, float w, float h)
	{
		// Picture 640 wide, window 200 wide at x=500 moves to x=440; a negative x becomes 0.
		x = Math.max(0, Math.min(x, mDimension.width - w));
		y = Math.max(0, Math.min(y, mDimension.height - h));
		mZoomView.set(x, y, x + w, y + h);
		// Observable sends nothing unless setChanged comes first.
		setChanged();
		notifyObservers();
	}
}
