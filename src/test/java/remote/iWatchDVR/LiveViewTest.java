/*
 * Drives live view through its gestures and buttons and checks what the renderer draws: every pane
 * of a layout is sampled at its centre and compared with the colour the StandInDvr gives that
 * channel, and the device's video mask shows which channels are asked for. connect() trims the
 * device's channel list before logging in; expect() waits for the mask first, then for each pane's
 * colour. Touch input is built from timed MotionEvents sent to the GLPanel, and zoom is read back
 * through zoomView().
 */
package remote.iWatchDVR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static remote.iWatchDVR.LiveTestSupport.idle;
import static remote.iWatchDVR.LiveTestSupport.waitFor;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import remote.iWatchDVR.Type.Size;
import standin.ShadowNativeGLRender;

@RunWith(RobolectricTestRunner.class)
public class LiveViewTest
{
	static final int W = 640, H = 480; // the surface LiveTestSupport creates

	LiveTestSupport t = new LiveTestSupport();
	RemoteDVRActivity activity;
	GLPanel gl;

	@After
	public void tearDown()
	{
		t.close();
	}

	private void connect(int channels)
	{
		// Keeps only the first channels names, e.g. 9 leaves channels 0-8; this must happen before
		// connecting, because the count is taken at login.
		t.dvr.channelNames.subList(channels, t.dvr.channelNames.size()).clear();
		activity = t.connect();
		gl = (GLPanel) activity.findViewById(R.id.glpanel);
	}

	private void click(int id)
	{
		activity.findViewById(id).performClick();
		idle();
	}

	private String label()
	{
		return ((TextView) activity.findViewById(R.id.text_channelName)).getText().toString();
	}

	private int pixel(int x, int y)
	{
		Bitmap picture = ShadowNativeGLRender.picture(gl.getRender());
		// Returns 0 before any picture exists, so waitFor keeps polling instead of failing on
		// null.
		return picture == null ? 0 : picture.getPixel(x, y);
	}

	/**
	 * Compares blue, green and red (shifts 0, 8, 16) within 3 each; alpha is ignored.
	 */
	private boolean near(int argb, int expected)
	{
		for (int shift = 0; shift < 24; shift += 8)
			if (Math.abs((argb >> shift & 255) - (expected >> shift & 255)) > 3)
				return false;
		return true;
	}

	/** The device streams channels first.. of the layout and each pane shows its channel's colour. */
	private void expect(int divide, int first, int count)
	{
		// Bits first to first+count-1; e.g. first 4, count 4 gives (1<<8)-(1<<4) = 0xF0.
		int mask = (1 << (first + count)) - (1 << first);
		waitFor("mask " + Integer.toHexString(mask), () -> t.dvr.videoMask == mask);
		assertEquals(divide, activity.getPreference().getDivide());
		// Panes per row: 4 gives 2, 9 gives 3, 16 gives 4.
		int n = (int) Math.sqrt(divide);
		for (int i = 0; i < count; i++)
		{
			// Pane centres run in row order; for divide 4 and i 3, x = 1*320+160 = 480 and y =
			// 1*240+120 = 360.
			int x = i % n * W / n + W / n / 2, y = i / n * H / n + H / n / 2, ch = first + i;
			waitFor("channel " + ch + " in pane " + i, () -> near(pixel(x, y), t.dvr.colourOf(ch)));
		}
	}

	private void touch(long down, long at, int action, float x, float y)
	{
		MotionEvent e = MotionEvent.obtain(down, at, action, x, y, 0);
		gl.dispatchTouchEvent(e);
		e.recycle();
	}

	private void fling(float from, float to)
	{
		long t0 = SystemClock.uptimeMillis();
		// Down, a midpoint move and up within 20 ms over 300 px, so the motion is fast and
		// horizontal.
		touch(t0, t0, MotionEvent.ACTION_DOWN, from, 200);
		touch(t0, t0 + 10, MotionEvent.ACTION_MOVE, (from + to) / 2, 200);
		touch(t0, t0 + 20, MotionEvent.ACTION_UP, to, 200);
		idle();
	}

	private void flingLeft()
	{
		fling(400, 100);
	}

	private void doubleTap(float x, float y)
	{
		long t0 = SystemClock.uptimeMillis();
		// Two short taps at the same point, 150 ms apart.
		touch(t0, t0, MotionEvent.ACTION_DOWN, x, y);
		touch(t0, t0 + 50, MotionEvent.ACTION_UP, x, y);
		touch(t0 + 150, t0 + 150, MotionEvent.ACTION_DOWN, x, y);
		touch(t0 + 150, t0 + 200, MotionEvent.ACTION_UP, x, y);
		idle();
	}

	@Test
	public void layoutButtonsAndFlingsPageThroughTheChannels()
	{
		connect(16);
		click(R.id.button_4x4);
		expect(16, 0, 16);
		click(R.id.button_2x2);
		expect(4, 0, 4);
		assertEquals(activity.getString(R.string._2x2_ch0), label());
		// (320, 120) falls on the line between the two top panes.
		assertEquals(0xFFFFFFFF, pixel(W / 2, H / 4)); // the grid
		flingLeft();
		expect(4, 4, 4);
		assertEquals(activity.getString(R.string._2x2_ch1), label());
		flingLeft();
		flingLeft();
		// Two more flings move from page 4-7 to 12-15; the next wraps round to 0-3, and a
		// rightward fling wraps back to 12-15.
		expect(4, 12, 4);
		flingLeft();
		expect(4, 0, 4);
		fling(100, 400);
		expect(4, 12, 4);

		click(R.id.button_3x3); // opens on the page holding channel 13
		// With 16 channels that page holds only channels 8-15, so 8 panes.
		expect(9, 8, 8);
		assertEquals("CH9-16", label());
		flingLeft();
		expect(9, 0, 8);
		assertEquals(0xFF000000, pixel(W * 5 / 6, H * 5 / 6)); // the ninth pane is empty

		click(R.id.button_4x4);
		expect(16, 0, 16);
		flingLeft();
		// 16 panes hold every channel, so a fling stays on the same page.
		expect(16, 0, 16);
		assertEquals(activity.getString(R.string._4x4_ch0), label());

		click(R.id.button_1x1);
		expect(1, 0, 1);
		assertEquals("CH01", label());
		fling(100, 400);
		// From channel 0 a rightward fling wraps to the last channel, 15.
		expect(1, 15, 1);
		assertEquals("CH16", label());
	}

	@Test
	public void nineChannelDvrShowsAllNineOnOne3x3Page()
	{
		connect(9);
		click(R.id.button_3x3);
		expect(9, 0, 9);
		assertEquals(activity.getString(R.string._3x3_9ch_ch0), label());
		flingLeft();
		// All nine channels fit on one 3x3 page, so a fling stays.
		expect(9, 0, 9);
	}

	@Test
	public void doubleTapOpensThePaneAndReturnsToTheLayout()
	{
		connect(16);
		flingLeft();
		expect(4, 4, 4);
		// (480, 360) is pane 3 of page 4-7, so the pane opened is channel 7, labelled CH08.
		doubleTap(W * 3 / 4, H * 3 / 4);
		expect(1, 7, 1);
		assertEquals("CH08", label());
		doubleTap(W / 4, H / 4); // 1x1 has no pane to tap
		expect(4, 4, 4);
		assertEquals(activity.getString(R.string._2x2_ch1), label());
	}

	@Test
	public void touchChannelIsThePaneUnderThePoint()
	{
		connect(16);
		click(R.id.button_3x3);
		// The centre is pane 4 of the first 3x3 page; asking for page 1 at the same point gives
		// 8+4 = 12.
		assertEquals(4, activity.getOnTouchChannel(W / 2, H / 2));
		assertEquals(12, gl.getTouchChannel(9, 1, W / 2, H / 2));
		assertEquals(-1, activity.getOnTouchChannel(W / 3, H / 6)); // border
		assertEquals(-1, activity.getOnTouchChannel(W * 5 / 6, H * 5 / 6)); // empty ninth pane
		// A point off the surface gives -1.
		assertEquals(-1, activity.getOnTouchChannel(W + 10, 10));
		click(R.id.button_1x1);
		assertEquals(-1, activity.getOnTouchChannel(W / 2, H / 2));
	}

	/**
	 * Two finger pointers span apart horizontally around (fx, fy); the event time grows with span
	 * so each event is later than the one before.
	 */
	private static MotionEvent fingers(long down, int action, float fx, float fy, float span)
	{
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++)
		{
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = fx + (i == 0 ? -span : span) / 2;
			coords[i].y = fy;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		return MotionEvent.obtain(down, down + (long) span / 10, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private void assertWindow(float left, float top, RectF size)
	{
		RectF z = gl.zoomView();
		assertEquals(left, z.left, 0.01f);
		assertEquals(top, z.top, 0.01f);
		assertEquals(size.width(), z.width(), 0.01f);
		assertEquals(size.height(), z.height(), 0.01f);
	}

	@Test
	public void pinchZoomsAroundTheFingersAndPanStaysInsideThePicture()
	{
		connect(16);
		expect(4, 0, 4);
		activity.setZoomable(true);
		Size d = gl.zoomDimension();
		float fx = d.width * 3 / 4f, fy = d.height * 3 / 4f;
		long t0 = SystemClock.uptimeMillis();
		touch(t0, t0, MotionEvent.ACTION_DOWN, fx - 100, fy);
		// Pointer index 1 goes down while pointer 0 is held, which starts the pinch at span 200.
		gl.dispatchTouchEvent(fingers(t0, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, fx, fy, 200));
		// The span grows to 2400, twelve times the start, which zooms in around the focus point.
		for (float span : new float[] {300, 600, 1200, 2400})
			gl.dispatchTouchEvent(fingers(t0, MotionEvent.ACTION_MOVE, fx, fy, span));
		idle();
		RectF z = new RectF(gl.zoomView());
		// The window is under a third of the width, still holds the focus point and keeps the
		// picture's aspect ratio.
		assertTrue(z.width() < d.width / 3f && z.contains(fx, fy));
		assertEquals(z.width() / z.height(), (float) d.width / d.height, 0.05f);
		// Focus at three quarters lies in the bottom-right pane of the 2x2, channel 3, so both
		// corners of the zoomed view show it.
		assertTrue(near(pixel(5, 5), t.dvr.colourOf(3)));
		assertTrue(near(pixel(W - 5, H - 5), t.dvr.colourOf(3)));

		// The listener shares the GLPanel's zoom state, so its scrolls move the same window;
		// scrolls of 1e5 must stop at the picture's edges.
		GLTouchGestureListener pan = new GLTouchGestureListener(Robolectric.buildActivity(ZoomActivity.class).get(), gl.getZoomState());
		pan.onScroll(null, null, 1e5f, 1e5f);
		assertWindow(d.width - z.width(), d.height - z.height(), z);
		pan.onScroll(null, null, -1e5f, -1e5f);
		assertWindow(0, 0, z);
		// Parked at (0, 0), a window under a third wide lies inside the top-left pane, channel 0.
		assertTrue(near(pixel(W - 5, H - 5), t.dvr.colourOf(0)));
	}

	@Test
	public void snapshotWritesTheNextNumberedImageOncePerThreshold()
	{
		connect(16);
		expect(4, 0, 4);
		// The same folder the activity writes to, built from its m_screenshotConf.
		File dir = RemoteDVRActivity.GetScreenshotFolder(activity, activity.m_screenshotConf);
		click(R.id.button_snapshot);
		File first = new File(dir, "snapshot0.png"), second = new File(dir, "snapshot1.png");
		assertTrue(first.length() > 0);
		click(R.id.button_snapshot);
		// A second click within the threshold writes nothing.
		assertFalse(second.exists());
		// Moves the clock 1001 ms so the next click is past the threshold.
		ShadowSystemClock.advanceBy(Duration.ofMillis(1001));
		click(R.id.button_snapshot);
		assertTrue(second.length() > 0);

		// Backdating snapshot0 by 60 s makes snapshot1 the newest file; a freshly created activity
		// must then number its next image 2.
		first.setLastModified(second.lastModified() - 60000);
		RemoteDVRActivity restarted = Robolectric.buildActivity(RemoteDVRActivity.class).create().get();
		assertEquals(2, (int) restarted.m_screenshotConf.m_nFileNumber);
	}
}
