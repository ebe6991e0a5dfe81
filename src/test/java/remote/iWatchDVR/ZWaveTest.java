/*
 * Tests the Z-Wave screens: the ICatchZWaveActivity page opened from live view's control popup,
 * the ICatchZWaveLivePane fragment and the smart panel, all against the DVR server's peripherals
 * with the door first and the lamp second. setUp connects and waits until the app has read its
 * Z-Wave list; helpers find list rows, open a row's setup dialog, wait for a dialog by its message
 * and serve a device whose answers break off. Failures are made by changing the DVR's password so
 * it refuses, by pointing a screen at a breaking socket, or by stopping the DVR.
 * ShadowPausedAsyncTask.overrideExecutor runs tasks at once or holds them to order steps, and
 * watchWriters with checkWriters checks that only the main thread clears m_ZWaveList.
 */
package remote.iWatchDVR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static remote.iWatchDVR.LiveTestSupport.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.StandInDvr.Peripheral;

@RunWith(RobolectricTestRunner.class)
public class ZWaveTest
{
	LiveTestSupport t;
	RemoteDVRActivity a;
	ActivityController<ICatchZWaveActivity> page;
	ICatchZWaveActivity z;
	Peripheral door, lamp;

	@Before
	public void setUp()
	{
		t = new LiveTestSupport();
		// The list rows follow the DVR's order, so row 1 is the lamp and tag 1 is the lamp's
		// toggle throughout.
		door = t.dvr.peripherals.get(0);
		lamp = t.dvr.peripherals.get(1);
		a = t.connect();
		// The app sets m_bIsZWaveInit once the list is read after connecting; the page and pane
		// tests need it.
		waitFor("Z-Wave list", () -> t.app.m_bIsZWaveInit);
	}

	@After
	public void tearDown()
	{
		t.close();
	}

	/** The Z-Wave page as the control popup opens it, its mode read from the device. */
	void openPage()
	{
		// Live view is paused as the host does when the page covers it, then the page is built
		// from the intent the popup started and waits until it has read the mode.
		a.mControlPopup.findViewById(R.id.button_zwave).performClick();
		t.controller.pause();
		page = Robolectric.buildActivity(ICatchZWaveActivity.class, shadowOf(a).getNextStartedActivity()).setup();
		z = page.get();
		waitFor("mode", () -> z.m_bIsModeInit);
	}

	void settle()
	{
		// Advances the main looper's clock by 1.1 s so delayed posts have run before the next
		// touch.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
	}

	View item(int pos, int id)
	{
		ListView list = (ListView) z.findViewById(R.id.zwaveDeviceList);
		// Each call builds a fresh row view from the adapter rather than reading the list's
		// children, so it works whether or not the list is laid out.
		return list.getAdapter().getView(pos, null, list).findViewById(id);
	}

	void touch(View v)
	{
		settle();
		// Only an ACTION_UP at (0, 0) is sent, and settle runs first.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	void tapText(String text)
	{
		ArrayList<View> found = new ArrayList<View>();
		// Takes the first view in the page's window showing the text, such as the "Add" or
		// "Remove" button.
		z.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	void waitList(int size)
	{
		// Both the app's list and the page's adapter must reach the size, so the screen has caught
		// up with the data.
		waitFor("list of " + size, () -> t.app.m_ZWaveList.size() == size
				&& ((ListView) z.findViewById(R.id.zwaveDeviceList)).getAdapter().getCount() == size);
	}

	AlertDialog waitDialog(String says)
	{
		AlertDialog[] d = { null };
		// The latest dialog is read on every poll; with says null it waits for a dialog whose view
		// is a ViewGroup (a setup dialog), otherwise for a message containing says.
		waitFor(says, () -> (d[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && d[0].isShowing()
				&& (says == null ? shadowOf(d[0]).getView() instanceof ViewGroup
						: String.valueOf(shadowOf(d[0]).getMessage()).contains(says)));
		return d[0];
	}

	/** Setup dialog of a list entry: rows of the zwave_setup layouts. */
	ViewGroup setup(int pos)
	{
		touch(item(pos, R.id.zwavesetup));
		return (ViewGroup) shadowOf(waitDialog(null)).getView();
	}

	View cell(ViewGroup setup, int row, int child)
	{
		// Setup rows as the tests use them: row 0 holds the auto/manual cell (child 1) and the
		// switch or dimmer picker (child 3), row 1 holds rename (child 0) and remove (child 1).
		return ((ViewGroup) setup.getChildAt(row)).getChildAt(child);
	}

	void yes(AlertDialog d)
	{
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	void rename(ViewGroup setup, String name)
	{
		// The rename dialog's view is the EditText itself.
		cell(setup, 1, 0).performClick();
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(edit).getView()).setText(name);
		yes(edit);
	}

	/** A device on this port (0: any) that answers 200 and breaks its body off: reading any answer fails. */
	static ServerSocket breaking(int port) throws Exception
	{
		// Port 0 picks a free port; the server listens on loopback only and serves until the test
		// closes it, ignoring any exception.
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			while (!server.isClosed())
				try (Socket s = server.accept())
				{
					// Headers are read up to the blank line, the body is skipped by
					// Content-Length, and the answer declares a chunk of 0x100 bytes but sends far
					// fewer before the socket closes.
					BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()));
					int length = 0;
					for (String l; !(l = r.readLine()).isEmpty();)
						length = l.toLowerCase().startsWith("content-length:") ? Integer.parseInt(l.substring(15).trim()) : length;
					r.skip(length);
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n100\r\n<DVR>\n".getBytes());
				}
				catch (Exception e)
				{
				}
		}).start();
		return server;
	}

	/** From now on, the threads that change the Z-Wave list the screens show; checkWriters: all the main thread. */
	List<Thread> watchWriters()
	{
		List<Thread> writers = new CopyOnWriteArrayList<Thread>();
		// Replaces the app's list with a copy whose clear records the calling thread, so refreshes
		// of the list are seen; the record is a CopyOnWriteArrayList because any thread may add to
		// it.
		t.app.m_ZWaveList = new ArrayList<ICatchStructZWaveCore>(t.app.m_ZWaveList)
		{
			@Override
			public void clear()
			{
				writers.add(Thread.currentThread());
				super.clear();
			}
		};
		return writers;
	}

	static void checkWriters(List<Thread> writers)
	{
		// At least one clear must have happened and every one on the main thread; the message
		// lists the threads seen.
		assertTrue(writers + "", !writers.isEmpty() && writers.stream().allMatch(w -> w == Looper.getMainLooper().getThread()));
	}

	@Test
	public void pageListsDeviceNodesAndAddRemoveFindInfoForceRemoveReachIt()
	{
		List<Thread> writers = watchWriters(); // who changes the list the page shows
		openPage();
		waitList(2);
		assertEquals("Lamp", ((TextView) item(1, R.id.tvTitle)).getText().toString());
		// The DVR's nearby list supplies the node that Add and Remove act on, so the siren is put
		// back before Remove.
		Peripheral siren = new Peripheral("Siren", ICatchZWaveActivity.sSirenGeneric, ICatchZWaveActivity.sSirenSpecific, -1, 0);
		t.dvr.nearby.add(siren);
		tapText("Add");
		waitList(3);
		t.dvr.nearby.add(siren);
		tapText("Remove");
		waitList(2);

		touch(item(1, R.id.zwavefind));
		// Find must send a PeripheralTest command carrying the lamp's node id.
		waitFor("find", () -> t.dvr.commands.stream().anyMatch(c -> c.contains("<PeripheralTest NodeID='" + lamp.node + "'")));
		touch(item(1, R.id.zwaveinfo));
		View[] shown = { null };
		waitFor("info", () -> (shown[0] = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()) instanceof TextView);
		String info = ((TextView) shown[0]).getText().toString();
		// The info dialog's text must show the lamp online with its values, including "100%",
		// "Off" and "N/A".
		assertTrue(info, info.contains("Connection\t: Online") && info.contains("100%") && info.contains("Off") && info.contains("N/A"));

		// Row 1, child 1 of the setup is remove; after confirming, both the page and the DVR lose
		// the lamp.
		cell(setup(1), 1, 1).performClick();
		yes(waitDialog("remove this device"));
		waitList(1);
		assertEquals(1, t.dvr.peripherals.size());

		page.pause().resume(); // screen off and on
		// An alarm on the door after the page was paused and resumed must still reach it and ask
		// to disarm; yes clears the door's alarm.
		t.dvr.raiseZWave(2, door.node, 255, -1, -1, -1);
		yes(waitDialog("disarm"));
		waitFor("disarmed", () -> door.alarm == 0);
		checkWriters(writers);
		t.controller.resume(); // back to live view: the pane has no toggle of the removed lamp
		// The live pane rebuilt on resume has no view tagged 1, the removed lamp.
		assertEquals(null, a.findViewById(R.id.zwave_live_pane).findViewWithTag(Integer.valueOf(1)));
	}

	@Test
	public void setupSwitchesDimsRenamesAndModeSpinnerReachTheDevice()
	{
		openPage();
		tapText("Add"); // nothing nearby: fails
		waitDialog("Operation FAILED");
		Peripheral dimmer = new Peripheral("Dim", ICatchZWaveActivity.sDimmerGeneric, ICatchZWaveActivity.sDimmerSpecific, -1, 10);
		t.dvr.nearby.add(dimmer);
		tapText("Add");
		waitList(3);

		ViewGroup lampSetup = setup(1);
		// Child 3 of row 0 turns the lamp on; child 1 switches it to auto.
		cell(lampSetup, 0, 3).performClick();
		waitFor("lamp on", () -> lamp.sw == 255);
		cell(lampSetup, 0, 1).performClick();
		waitFor("lamp auto", () -> !lamp.manual);

		// "Hall 2!" is refused with stringnotsupported and nothing is sent; "Hall2" reaches the
		// DVR and renames the entry in the app's list.
		rename(lampSetup, "Hall 2!");
		waitDialog(t.app.getString(R.string.stringnotsupported));
		rename(lampSetup, "Hall2");
		waitFor("renamed", () -> "Hall2".equals(lamp.alias) && t.app.m_ZWaveList.size() == 3
				&& "Hall2".equals(t.app.m_ZWaveList.get(1).m_sName));

		// The dimmer is row 2; its picker's text field is found by the current value 10, and
		// finishing the edit sends 40.
		ViewGroup picker = (ViewGroup) cell(setup(2), 0, 3);
		ArrayList<View> texts = new ArrayList<View>();
		picker.findViewsWithText(texts, "10", View.FIND_VIEWS_WITH_TEXT);
		EditText value = (EditText) texts.get(0);
		value.setText("40");
		value.onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitFor("dimmed", () -> dimmer.sw == 40);

		((Spinner) z.findViewById(R.id.zwavemodespinner)).setSelection(3);
		// Spinner position 3 must set the DVR's scenario mode to 2 with the schedule off; position
		// 0 turns the schedule back on.
		waitFor("mode 3", () -> t.dvr.scenarioMode == 2 && !t.dvr.schedule);
		((Spinner) z.findViewById(R.id.zwavemodespinner)).setSelection(0);
		waitFor("automatic", () -> t.dvr.schedule);
		// reopened; only created, so its list is not laid out while this page still reads the list again
		z = Robolectric.buildActivity(ICatchZWaveActivity.class, z.getIntent()).create().get();
		// m_nCurrentMode stays -2 until the page has read the mode, which must then show position
		// 0.
		waitFor("mode read", () -> z.m_nCurrentMode != -2);
		assertEquals(0, ((Spinner) z.findViewById(R.id.zwavemodespinner)).getSelectedItemPosition());
	}

	@Test
	public void pageReportsRefusedAndBrokenOffAnswers() throws Exception
	{
		openPage();
		ViewGroup lampSetup = setup(1);
		String password = t.dvr.password;
		t.dvr.password = "changed"; // the device refuses the page (401)
		cell(lampSetup, 0, 1).performClick();
		// Each of the three refused actions must show Operation FAILED, confirmed before the next.
		yes(waitDialog("Operation FAILED"));
		tapText("Add");
		yes(waitDialog("Operation FAILED"));
		((Spinner) z.findViewById(R.id.zwavemodespinner)).setSelection(3);
		yes(waitDialog("Operation FAILED"));
		t.dvr.password = password;
		t.dvr.nearby.add(new Peripheral("Siren", ICatchZWaveActivity.sSirenGeneric, ICatchZWaveActivity.sSirenSpecific, -1, 0));
		try (ServerSocket broken = breaking(0))
		{
			ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // added at once; the list is read back after
			tapText("Add");
			ShadowPausedAsyncTask.overrideExecutor(null);
			z.m_sPort = Integer.toString(broken.getLocalPort()); // ... from a device that breaks its answers off
			// The page reads the list back from the breaking device and reports INIT FAILED;
			// opening a setup dialog reads again and fails the same way.
			yes(waitDialog("INIT FAILED"));
			touch(item(1, R.id.zwavesetup));
			yes(waitDialog("INIT FAILED"));
			tapText("Remove");
			yes(waitDialog("Operation FAILED"));
			((Spinner) z.findViewById(R.id.zwavemodespinner)).setSelection(0);
			waitDialog("Operation FAILED");
		}
	}

	@Test
	public void livePaneReportsRefusedAndBrokenOffAnswersAndNoLeavesADimmer() throws Exception
	{
		// The dimmer is added in auto mode, so the pane's dimmer picker (tag 2) must ask before
		// changing it.
		Peripheral dimmer = new Peripheral("Dim", ICatchZWaveActivity.sDimmerGeneric, ICatchZWaveActivity.sDimmerSpecific, -1, 10);
		dimmer.manual = false;
		t.dvr.nearby.add(dimmer);
		openPage();
		tapText("Add");
		waitList(3);
		t.controller.resume(); // the pane shows the dimmer in auto mode
		ICatchZWaveLivePane pane = (ICatchZWaveLivePane) a.getFragmentManager().findFragmentById(R.id.zwave_live_pane);
		NumberPicker picker = (NumberPicker) pane.getView().findViewWithTag(Integer.valueOf(2));
		ArrayList<View> texts = new ArrayList<View>();
		picker.findViewsWithText(texts, "10", View.FIND_VIEWS_WITH_TEXT);
		((EditText) texts.get(0)).setText("40");
		((EditText) texts.get(0)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitDialog("auto mode").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		LiveTestSupport.idle();
		// Answering No leaves the picker, the DVR's value and auto mode unchanged.
		assertTrue(picker.getValue() == 10 && dimmer.sw == 10 && !dimmer.manual);

		ToggleButton toggle = (ToggleButton) pane.getView().findViewWithTag(Integer.valueOf(1));
		String password = t.dvr.password;
		t.dvr.password = "changed"; // the device refuses the mode read (401)
		toggle.performClick();
		yes(waitDialog("Command Failed"));
		t.dvr.password = password;
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // mode read at once; the switch is refused after
		toggle.performClick();
		ShadowPausedAsyncTask.overrideExecutor(null);
		// The mode was read at once while allowed; refusing from here on makes the switch fail.
		t.dvr.password = "changed";
		yes(waitDialog("Operation FAILED"));
		t.dvr.password = password;
		lamp.manual = false;
		toggle.performClick();
		AlertDialog ask = waitDialog("auto mode");
		t.dvr.password = "changed"; // refuses going manual
		// The refusal is set after the question is shown, so it hits going manual on yes.
		yes(ask);
		yes(waitDialog("Operation FAILED"));
		try (ServerSocket broken = breaking(0))
		{
			// The pane's next requests go to the breaking device, so reading the mode fails.
			pane.m_sPort = Integer.toString(broken.getLocalPort());
			toggle.performClick();
			waitDialog("Command Failed");
		}
	}

	@Test
	public void smartPanelAndLivePaneToggleNodesAskingFirstInAutoMode()
	{
		a.mControlPopup.findViewById(R.id.button_smartpanel).performClick();
		LiveTestSupport.idle();
		assertEquals(View.GONE, a.findViewById(R.id.panel_live).getVisibility());
		View panel = a.findViewById(R.id.panel_live_bottom_zwave);
		// The smart panel hides panel_live; in the bottom Z-Wave panel the lamp's toggle is tagged
		// a.m_nFlag + 1.
		panel.findViewWithTag(a.m_nFlag + 1).performClick();
		waitFor("lamp on", () -> lamp.sw == 255);
		lamp.manual = false;
		panel.findViewWithTag(a.m_nFlag + 1).performClick();
		yes(waitDialog("auto mode"));
		// In auto mode the toggle asks first; yes makes the lamp manual and switches it from on to
		// off.
		waitFor("lamp manual and off", () -> lamp.manual && lamp.sw == 0);

		ICatchZWaveLivePane pane = (ICatchZWaveLivePane) a.getFragmentManager().findFragmentById(R.id.zwave_live_pane);
		View toggle = pane.getView().findViewWithTag(Integer.valueOf(1));
		lamp.manual = false;
		toggle.performClick();
		// No leaves the lamp as it is; asked again, yes makes it manual and turns it on.
		waitDialog("auto mode").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		toggle.performClick();
		yes(waitDialog("auto mode"));
		waitFor("lamp manual and on", () -> lamp.manual && lamp.sw == 255);

		// Reconnected to a device slow with its Z-Wave list (the door gone): the list comes after the popup
		t.dvr.peripherals.remove(door);
		List<Runnable> slow = new CopyOnWriteArrayList<Runnable>();
		// AsyncTasks are held in slow while a reconnect is requested, so the control popup is
		// built before the list task runs.
		ShadowPausedAsyncTask.overrideExecutor(slow::add);
		a.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("_id", "Back Pressed"));
		waitFor("popup built", () -> a.mControlPopup != null && !slow.isEmpty());
		ShadowPausedAsyncTask.overrideExecutor(null);
		// The held tasks then run on another thread; the list must still be cleared only on the
		// main thread, and with the door gone the lamp comes first (tag 0).
		List<Thread> writers = watchWriters(); // the list arrives from a background task, the screen changes it
		new Thread(() -> slow.forEach(Runnable::run)).start();
		waitFor("lamp first in the pane", () -> pane.getView().findViewWithTag(Integer.valueOf(0)) != null);
		checkWriters(writers);
	}

	@Test
	public void smartPanelTogglesTellWhenTheDeviceFails() throws Exception
	{
		a.mControlPopup.findViewById(R.id.button_smartpanel).performClick();
		LiveTestSupport.idle();
		View toggle = a.findViewById(R.id.panel_live_bottom_zwave).findViewWithTag(a.m_nFlag + 1);
		// Each failure must show commandfailed, and once confirmed the wait dialog must be gone.
		Runnable failed = () -> {
			yes(waitDialog(a.getString(R.string.commandfailed)));
			assertTrue(!a.m_waitDialog.isShowing());
		};
		String pass = t.dvr.password;
		int port = t.dvr.getPort();
		t.dvr.password = "changed"; // reading the node's mode is refused
		toggle.performClick();
		failed.run();
		t.dvr.password = pass;
		lamp.manual = false; // an Auto node: its move to manual is refused
		toggle.performClick();
		AlertDialog ask = waitDialog("auto mode");
		t.dvr.password = "changed";
		yes(ask);
		failed.run();
		lamp.manual = true;
		// For each failure, tasks are held: the first held task (the mode read) runs before the
		// failure is set, and the second (the switch) after, so it is refused or finds the DVR
		// stopped.
		List<Runnable> tasks = new CopyOnWriteArrayList<Runnable>();
		for (Runnable fault : new Runnable[] { () -> t.dvr.password = "changed", t.dvr::stop })
		{ // the mode is read, then the switching is refused / finds the device gone
			t.dvr.password = pass;
			ShadowPausedAsyncTask.overrideExecutor(tasks::add);
			toggle.performClick();
			tasks.remove(0).run();
			fault.run();
			LiveTestSupport.idle();
			ShadowPausedAsyncTask.overrideExecutor(null);
			tasks.remove(0).run();
			failed.run();
		}
		// the device's answer to the mode read breaks off mid-body
		try (ServerSocket cut = breaking(port))
		{
			// The DVR's port is now served by a device that breaks off its answer, so the mode
			// read fails mid-body.
			toggle.performClick();
			failed.run();
		}
	}
}
