// Stands in for the native GL renderer of peersdk-jni: keeps a plain software picture instead of a GL surface.
package standin;

import android.graphics.Bitmap;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import remote.iWatchDVR.DisplayActivity;
import remote.iWatchDVR.GLPanel;
import remote.iWatchDVR.NativeGLRender;
import remote.iWatchDVR.View;

/**
 * On render each pane of the current visual gets its channel's colour from the dispatcher's frame
 * (first byte of the Y, U and V planes, BT.601), panes without a frame stay black, then the grid
 * lines are drawn and the zoom window is scaled to the whole picture.
 */
@Implements(value = NativeGLRender.class, isInAndroidSdk = false)
public class ShadowNativeGLRender
{
	@RealObject
	NativeGLRender mReal;
	int mWidth, mHeight;
	int[] mPicture;
	float[] mLines = new float[0];

	/** The picture last rendered, null without a surface. */
	public static synchronized Bitmap picture(NativeGLRender render)
	{
		ShadowNativeGLRender s = Shadow.extract(render);
		return s.mPicture == null ? null
				: Bitmap.createBitmap(s.mPicture.clone(), s.mWidth, s.mHeight, Bitmap.Config.ARGB_8888);
	}

	@Implementation
	protected void nativeSurfaceCreated(Surface surface)
	{
	}

	@Implementation
	protected void nativeSurfaceChanged(int width, int height)
	{
		synchronized (ShadowNativeGLRender.class) {
			mWidth = width;
			mHeight = height;
			mPicture = new int[width * height];
			java.util.Arrays.fill(mPicture, 0xFF000000);
		}
	}

	@Implementation
	protected void nativeSurfaceDestroyed()
	{
		synchronized (ShadowNativeGLRender.class) {
			mPicture = null;
		}
	}

	@Implementation
	protected void setViewPort(int x, int y, int width, int height)
	{
	}

	@Implementation
	public void flush()
	{
		synchronized (ShadowNativeGLRender.class) {
			if (mPicture != null)
				java.util.Arrays.fill(mPicture, 0xFF000000);
		}
	}

	@Implementation
	public boolean drawLines(float[] lines)
	{
		synchronized (ShadowNativeGLRender.class) {
			mLines = lines.clone();
			return mPicture != null;
		}
	}

	@Implementation
	protected int[] readPixels()
	{
		synchronized (ShadowNativeGLRender.class) {
			return mPicture == null ? null : mPicture.clone();
		}
	}

	@Implementation
	protected void render(float zx, float zy, float zw, float zh)
	{
		GLPanel panel = ReflectionHelpers.getField(mReal, "mPanel");
		Object dispatcher = ((DisplayActivity) panel.getContext()).getMeidaDispatcher();
		byte[][][] frames = dispatcher == null ? null : ReflectionHelpers.getField(dispatcher, "mVideoBuffer");
		View[] panes = panel.getVisuals() == null ? new View[0] : panel.getVisuals().getVisual();
		synchronized (ShadowNativeGLRender.class) {
			if (mPicture == null)
				return;
			int w = mWidth, h = mHeight;
			int[] full = new int[w * h];
			java.util.Arrays.fill(full, 0xFF000000);
			for (View v : panes) {
				byte[][] f = frames == null || v.Channel() >= frames.length ? null : frames[v.Channel()];
				if (f == null || f[0] == null || f[1] == null || f[2] == null)
					continue;
				int colour = colour(f[0][0] & 0xFF, (f[1][0] & 0xFF) - 128, (f[2][0] & 0xFF) - 128);
				for (int y = Math.max(0, v.Y()); y < Math.min(h, v.Y() + v.Height()); y++)
					for (int x = Math.max(0, v.X()); x < Math.min(w, v.X() + v.Width()); x++)
						full[y * w + x] = colour;
			}
			for (int i = 0; i + 3 < mLines.length; i += 4) {
				int steps = (int) Math.max(Math.abs(mLines[i + 2] - mLines[i]), Math.abs(mLines[i + 3] - mLines[i + 1]));
				for (int k = 0; k <= steps; k++) {
					int x = Math.round(mLines[i] + (mLines[i + 2] - mLines[i]) * k / Math.max(1, steps));
					int y = Math.round(mLines[i + 1] + (mLines[i + 3] - mLines[i + 1]) * k / Math.max(1, steps));
					if (x >= 0 && x < w && y >= 0 && y < h)
						full[y * w + x] = 0xFFFFFFFF;
				}
			}
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					mPicture[y * w + x] = full[Math.min(h - 1, (int) (zy + y * zh / h)) * w
							+ Math.min(w - 1, (int) (zx + x * zw / w))];
		}
	}

	static int colour(int y, int u, int v)
	{
		int r = clamp(y + 1.402f * v), g = clamp(y - 0.344f * u - 0.714f * v), b = clamp(y + 1.772f * u);
		return 0xFF000000 | r << 16 | g << 8 | b;
	}

	static int clamp(float c)
	{
		return Math.max(0, Math.min(255, Math.round(c)));
	}
}
