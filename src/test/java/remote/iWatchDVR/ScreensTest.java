/*
 * Drives the app's screens end to end under Robolectric against the DVR server that
 * LiveTestSupport runs, with a fresh LiveTestSupport built in setUp and closed in tearDown for
 * every test. Helpers give a screen's GLPanel its surface, compare rendered pixels with a
 * channel's colour, open the screen that a live-view popup button starts, and feed touch events.
 * The tests add a DVR and connect, drag PTZ, zoom, play a searched recording and return to live,
 * rotate without losing the connection, and show the backup and about tabs. Most checks poll
 * through waitFor because connecting and rendering finish off the test's own steps.
 */
package remote.iWatchDVR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static remote.iWatchDVR.LiveTestSupport.idle;
import static remote.iWatchDVR.LiveTestSupport.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.File;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.ShadowNativeGLRender;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{
	/**
	 * Holds the application, the DVR server (dvr), the live activity and its controller for the
	 * current test only.
	 */
	LiveTestSupport t;

	@Before
	public void setUp()
	{
		t = new LiveTestSupport();
	}

	@After
	public void tearDown()
	{
		// JUnit runs this after every test, failed ones included, so each test's LiveTestSupport
		// is closed before the next test builds its own.
		t.close();
	}

	/** The screen's GLPanel gets its surface from the host (640x480). */
	static GLPanel surface(Activity a)
	{
		// surfaceCreated must come before surfaceChanged, as the host calls them; only then does
		// the panel have a size to render into, and idle runs the work those calls post to the
		// main looper.
		GLPanel gl = (GLPanel) a.findViewById(R.id.glpanel);
		gl.surfaceCreated(gl.getHolder());
		gl.surfaceChanged(gl.getHolder(), PixelFormat.RGBA_8888, 640, 480);
		idle();
		return gl;
	}

	/** The picture at (x, y) shows this colour (after the YUV round trip). */
	static boolean shows(GLPanel gl, int x, int y, int argb)
	{
		// Only the low three bytes (blue, green, red) are compared, each within 3, and alpha is
		// ignored; for example a pixel of 0xFF7F0000 against 0xFF800000 differs by 1 in red and
		// passes.
		int p = ShadowNativeGLRender.picture(gl.getRender()).getPixel(x, y);
		for (int shift = 0; shift < 24; shift += 8)
			if (Math.abs((p >> shift & 255) - (argb >> shift & 255)) > 3)
				return false;
		return true;
	}

	/** Opens the live view's popup button as the user does and builds the screen it starts. */
	<T extends Activity> ActivityController<T> open(Class<T> cls, PopupWindowBase popup, int buttonId)
	{
		// Clicking the button must have started exactly cls or the assertion fails;
		// getNextStartedActivity pops that intent from t.activity's queue, so a later call sees
		// only newer starts.
		popup.findViewById(buttonId).performClick();
		Intent next = shadowOf(t.activity).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup();
	}

	static void touch(android.view.View v, long down, int action, float x, float y)
	{
		// Every event of one gesture shares the down time passed in while its event time is now,
		// so later moves look later to the view; the event is recycled once dispatched.
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void addedDvrShowsAtOnceAndATapConnectsLiveView()
	{
		// With no DVR saved, live view asks for the login screen for a result; that same intent
		// starts TabsActivity so the result can be handed back to it later.
		RemoteDVRActivity live = Robolectric.buildActivity(RemoteDVRActivity.class).setup().get();
		idle();
		ShadowActivity.IntentForResult login = shadowOf(live).getNextStartedActivityForResult();
		TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class, login.intent).setup().get();
		idle();
		ListView list = (ListView) tabs.findViewById(R.id.list_dvr);
		assertEquals(0, list.getAdapter().getCount());

		tabs.findViewById(R.id.button_addDVR).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The values line up with ids by index; the port is the DVR server's, as text.
		String[] values = { "Shop", "127.0.0.1", Integer.toString(t.dvr.getPort()), "admin", "1234" };
		int[] ids = { R.id.edit_name, R.id.edit_host, R.id.edit_port, R.id.edit_user, R.id.edit_password };
		for (int i = 0; i < ids.length; i++)
			((EditText) dialog.findViewById(ids[i])).setText(values[i]);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Saving the dialog adds the row to the open list at once, without rebuilding the tab.
		assertEquals(1, list.getAdapter().getCount());
		android.view.View row = list.getAdapter().getView(0, null, list);
		assertEquals("Shop", ((TextView) row.findViewById(R.id.text_dvrName)).getText().toString());

		// Tapping the row must finish TabsActivity with RESULT_OK and a method extra equal to
		// connectmethod1, which live view reads.
		list.performItemClick(row, 0, list.getAdapter().getItemId(0));
		assertTrue(tabs.isFinishing());
		Intent result = shadowOf(tabs).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(tabs).getResultCode());
		assertEquals(t.app.getString(R.string.connectmethod1), result.getStringExtra("method"));

		// Handing the result back starts the connection; videoMask 0xF means the DVR streams the
		// four channels of the first page, matching the 0xF0 and 0xF000 masks used for later
		// pages.
		shadowOf(live).receiveResult(login.intent, Activity.RESULT_OK, result);
		waitFor("connection", () -> t.app.m_bConnected && !live.Preparing() && t.dvr.videoMask == 0xF);
		assertEquals("Shop", t.app.m_sLastName);
		live.PeerNativeObjectRelease();
	}

	@Test
	public void ptzDragMovesTheCameraAndLiftStopsIt()
	{
		RemoteDVRActivity a = t.connect();
		// Arguments are (divide, visual): 1 shows a single channel, here the first, and the zoom
		// test below shows (1, 2) as CH03.
		a.gotoNextVisaul(1, 0);
		ActivityController<PTZActivity> ptz = open(PTZActivity.class, a.mControlPopup, R.id.button_ptz);
		GLPanel gl = surface(ptz.get());
		long down = SystemClock.uptimeMillis();
		// A drag of 120 px to the right in two moves; the first command the DVR records must start
		// with "move 1.0 ".
		touch(gl, down, MotionEvent.ACTION_DOWN, 100, 200);
		touch(gl, down, MotionEvent.ACTION_MOVE, 160, 200);
		touch(gl, down, MotionEvent.ACTION_MOVE, 220, 200);
		waitFor("move right", () -> t.dvr.ptzMoves.size() > 0);
		assertTrue(t.dvr.ptzMoves.get(0), t.dvr.ptzMoves.get(0).startsWith("move 1.0 "));
		// Lifting the finger must send "stop" to the DVR.
		touch(gl, down, MotionEvent.ACTION_UP, 220, 200);
		waitFor("stop", () -> t.dvr.ptzMoves.contains("stop"));

		// Home finishes the PTZ screen; the controller then runs the rest of its lifecycle so
		// nothing of it stays running.
		ptz.get().findViewById(R.id.button_home).performClick();
		assertTrue(ptz.get().isFinishing());
		ptz.pause().stop().destroy();
	}

	@Test
	public void zoomShowsTheChannelZoomable()
	{
		RemoteDVRActivity a = t.connect();
		// Single view of the third channel (index 2), so the zoom screen is labelled CH03 and its
		// centre pixel carries colourOf(2).
		a.gotoNextVisaul(1, 2);
		ActivityController<ZoomActivity> controller = open(ZoomActivity.class, a.mControlPopup, R.id.button_zoom);
		ZoomActivity zoom = controller.get();
		GLPanel gl = surface(zoom);
		assertTrue(gl.isZoomable());
		assertEquals("CH03", ((TextView) zoom.findViewById(R.id.text_channelName)).getText().toString());
		waitFor("channel 3 zoomable", () -> shows(gl, 320, 240, t.dvr.colourOf(2)));
		controller.pause().stop().destroy();
	}

	@Test
	public void searchPlaysThatChannelsRecordingAndHomeReturnsToLive()
	{
		// The DVR gets one recording from 10 minutes before to 10 minutes after the time an hour
		// ago; begin is in seconds, as the recording bounds are.
		Calendar from = Calendar.getInstance();
		from.add(Calendar.HOUR_OF_DAY, -1);
		long begin = from.getTimeInMillis() / 1000;
		t.dvr.recordings.add(new long[] { begin - 600, begin + 600 });
		RemoteDVRActivity a = t.connect();
		// Divide 4, page 1 shows CH5-8, the four bits of 0xF0.
		a.gotoNextVisaul(4, 1);
		waitFor("live CH5-8", () -> t.dvr.videoMask == 0xF0);

		((DatePicker) a.mSearchPopup.findViewById(R.id.search_date)).updateDate(from.get(Calendar.YEAR),
				from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
		((TimePicker) a.mSearchPopup.findViewById(R.id.search_time)).setHour(from.get(Calendar.HOUR_OF_DAY));
		((TimePicker) a.mSearchPopup.findViewById(R.id.search_time)).setMinute(from.get(Calendar.MINUTE));
		// The date and time pickers were set to the hour-ago time before pressing play; NChannel 4
		// is the page's first channel counted from 0, so the screen is labelled CH05.
		ActivityController<PlayActivity> play = open(PlayActivity.class, a.mSearchPopup, R.id.button_search_play);
		assertEquals(4, play.getIntent().getIntExtra("NChannel", -1));
		GLPanel gl = surface(play.get());
		waitFor("recording of channel 5", () -> shows(gl, 320, 240, t.dvr.colourOf(4)));
		assertEquals("CH05", ((TextView) play.get().findViewById(R.id.text_channelName)).getText().toString());

		// Closing playback must leave the DVR streaming nothing (mask 0) while live view keeps its
		// divide of 4; pausing and resuming live view then restarts CH5-8.
		play.get().findViewById(R.id.button_home).performClick();
		play.pause().stop().destroy();
		waitFor("recording closed", () -> t.dvr.videoMask == 0);
		assertEquals(4, a.getPreference().getDivide());
		t.controller.pause().resume();
		waitFor("live CH5-8 again", () -> t.dvr.videoMask == 0xF0);
	}

	@Test
	public void rotationRebuildsLiveViewAndKeepsTheConnection()
	{
		RemoteDVRActivity a = t.connect();
		a.gotoNextVisaul(4, 2); // CH9-12
		GLPanel before = (GLPanel) a.findViewById(R.id.glpanel);
		Object peer = t.app.getPeer();
		// Both the resource qualifiers and the configuration are changed, so layouts for landscape
		// load; assertSame below shows the activity handles the change itself instead of being
		// recreated.
		RuntimeEnvironment.setQualifiers("+land");
		Configuration land = new Configuration(a.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		t.controller.configurationChange(land);
		idle();

		assertSame(a, t.controller.get());
		assertNotNull("live view rebuilt", a.findViewById(R.id.glpanel));
		GLPanel after = surface(a);
		// The view is inflated anew, yet the peer and connection stay, and the control button is
		// wired again.
		assertNotSame(before, after);
		assertSame(peer, t.app.getPeer());
		assertTrue(t.app.m_bConnected);
		assertTrue(a.findViewById(R.id.button_control).hasOnClickListeners());
		// (100, 100) lies in the top-left quarter of the 2x2 layout, so it shows the page's first
		// channel, CH9, whose colour is colourOf(8).
		waitFor("channel 9 in the new screen", () -> shows(after, 100, 100, t.dvr.colourOf(8)));
		// Three events 10 ms apart move from x 400 to 250 to 100, a 300 px swipe left that must
		// turn to the next page, CH13-16 (mask 0xF000).
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i < 3; i++)
		{
			MotionEvent e = MotionEvent.obtain(down, down + 10 * i, i == 0 ? MotionEvent.ACTION_DOWN
					: i == 1 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, 400 - 150 * i, 200, 0);
			after.dispatchTouchEvent(e);
			e.recycle();
		}
		waitFor("fling to CH13-16", () -> t.dvr.videoMask == 0xF000);
	}

	@Test
	public void backupAndAboutTabsShowTheirContent() throws Exception
	{
		// The file is created before the tabs screen is built so the backup tab lists it; tab 1 is
		// backup, tab 2 is about.
		assertTrue(new File(t.app.getExternalFilesDir(BackupFilesPage.BACKUP_DIR), "ch01-0900.avi").createNewFile());
		TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
		TabHost host = (TabHost) tabs.findViewById(android.R.id.tabhost);
		host.setCurrentTab(1);
		idle();
		ListView backup = (ListView) tabs.findViewById(R.id.list_backup);
		assertEquals(1, backup.getAdapter().getCount());
		assertEquals("ch01-0900.avi", backup.getAdapter().getItem(0));
		host.setCurrentTab(2);
		idle();
		assertEquals("Version 1.0", ((TextView) tabs.findViewById(R.id.text_aboutVersion)).getText().toString());
	}
}
