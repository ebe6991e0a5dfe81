/*
 * Passes surface events and draw requests from the GLPanel to the native renderer and keeps the
 * current viewport. requestRender turns the panel's zoom window into viewport pixels before the
 * native draw. DoSnapShot reads the drawn pixels back and writes them as an image file named from
 * the screenshot config. Surface calls must come first, since drawLines and readPixels fail
 * without a surface.
 */
package remote.iWatchDVR;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Java side of the native GL renderer. The library draws the decoded frames of the panes, the
 * pane borders and the zoom window into the surface.
 */
public class NativeGLRender
{
	public final static String TAG = "__NativeGLRender__";

	protected GLPanel mPanel;
	protected Context mContext;
	protected int mViewPortX, mViewPortY, mViewPortWidth, mViewPortHeight;

	public NativeGLRender(GLPanel panel, Context context)
	{
		mPanel = panel;
		mContext = context;
	}

	public void onSurfaceCreated(SurfaceHolder holder)
	{
		nativeSurfaceCreated(holder.getSurface());
	}

	public void onSurfaceChanged(SurfaceHolder holder, int width, int height)
	{
		nativeSurfaceChanged(width, height);
		// Each surface change resets the viewport to the whole surface at the origin.
		mViewPortX = 0;
		mViewPortY = 0;
		mViewPortWidth = width;
		mViewPortHeight = height;
		setViewPort(mViewPortX, mViewPortY, width, height);
	}

	public void onSurfaceDestroyed(SurfaceHolder holder)
	{
		nativeSurfaceDestroyed();
	}

	/**
	 * With zoom on, only the zoom window of the picture is shown (the window is in view pixels).
	 */
	public void requestRender()
	{
		float sx = 1, sy = 1;
		// Without zoom, the window is the whole viewport and the scales stay at 1.
		RectF zoom = new RectF(0, 0, mViewPortWidth, mViewPortHeight);
		if (mPanel.isZoomable() && mPanel.getZoomState() != null) {
			zoom = mPanel.zoomView();
			// The zoom window is in zoomDimension units, so it is scaled to the viewport: a
			// 1280-pixel viewport over a zoom width of 640 gives sx = 2, and a window left of 100
			// becomes 200.
			sx = (float) mViewPortWidth / mPanel.zoomDimension().width;
			sy = (float) mViewPortHeight / mPanel.zoomDimension().height;
		}
		render(zoom.left * sx, zoom.top * sy, zoom.width() * sx, zoom.height() * sy);
	}

	public int getViewPortX()
	{
		return mViewPortX;
	}

	public int getViewPortY()
	{
		return mViewPortY;
	}

	public int getViewPortWidth()
	{
		return mViewPortWidth;
	}

	public int getViewPortHeight()
	{
		return mViewPortHeight;
	}

	/**
	 * Saves the picture as name + number + "." + ext into the configured folder and advances the
	 * number.
	 */
	public void DoSnapShot(ICatchScreenshotConfig conf)
	{
		int[] pixels = readPixels();
		// No surface means no file, and the file number does not advance.
		if (pixels == null)
			return;
		// readPixels gives exactly the viewport's width times height pixels, which is the count
		// createBitmap needs here.
		Bitmap bitmap = Bitmap.createBitmap(pixels, mViewPortWidth, mViewPortHeight, Bitmap.Config.ARGB_8888);
		File folder = RemoteDVRActivity.GetScreenshotFolder(mContext, conf);
		folder.mkdirs();
		// For example, name "snap", number 3 and extension "jpg" give "snap3.jpg".
		File file = new File(folder, conf.m_sFileName + conf.m_nFileNumber + "." + conf.m_sFileExt);
		try {
			FileOutputStream out = new FileOutputStream(file);
			// A "png" extension, in any case, gives PNG, which ignores the quality value; any
			// other extension is written as JPEG.
			bitmap.compress(conf.m_sFileExt.equalsIgnoreCase("png") ? Bitmap.CompressFormat.PNG
					: Bitmap.CompressFormat.JPEG, conf.m_nFileCompression, out);
			out.close();
			// The number only advances after a complete write, so a failed save reuses it the next
			// time.
			conf.m_nFileNumber++;
			Log.i(TAG, "snapshot " + file);
		} catch (Exception e) {
			Log.e(TAG, "snapshot failed: " + e);
		}
	}

	protected native void nativeSurfaceCreated(Surface surface);

	protected native void nativeSurfaceChanged(int width, int height);

	protected native void nativeSurfaceDestroyed();

	protected native void setViewPort(int x, int y, int width, int height);

	/**
	 * Draws the picture, showing the window (x, y, width, height) of it.
	 */
	protected native void render(float x, float y, float width, float height);

	/**
	 * Clears the picture and the frames drawn so far.
	 */
	public native void flush();

	/**
	 * Lines as x1, y1, x2, y2 in viewport pixels, kept until the next call. False without a
	 * surface.
	 */
	public native boolean drawLines(float[] lines);

	/**
	 * The picture as ARGB pixels of the viewport size; null without a surface.
	 */
	protected native int[] readPixels();
}
