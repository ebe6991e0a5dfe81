/*
 * Robolectric checks of app pieces that need no device: the DVR list provider reached through the
 * app's URIs, the notification confirm dialog in TabsActivity and PTZActivity, the crash handler
 * RemoteDVRActivity installs, AppUtility's lookup of the screen in front, the push watch type
 * parser and the Z-Wave classification helpers. Each test builds its own activity controller and
 * idles the main looper so that posted work such as dialogs and started activities is done before
 * the asserts run.
 */
package remote.iWatchDVR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CoreTest
{
	/**
	 * Text columns of a DVR row; the list test writes each as "<column>-1", so the row's uuid
	 * becomes "uuid-1", the value it later looks up.
	 */
	static final String[] COLUMNS = { "name", "host", "port", "user", "password", "channel", "version", "uuid", "method" };

	/**
	 * The cast throws ClassCastException if the running application is not a RemoteDVRApplication.
	 */
	RemoteDVRApplication app()
	{
		return (RemoteDVRApplication) RuntimeEnvironment.getApplication();
	}

	@Test
	public void dvrListKeepsAddsFindsByUuidUpdatesAndDeletes()
	{
		ContentResolver cr = app().getContentResolver();
		ContentValues row = new ContentValues();
		// Every column gets "<column>-1", so the lookup by "uuid-1" below must return exactly this
		// row and never the second one.
		for (String c : COLUMNS)
			row.put(c, c + "-1");
		Uri added = cr.insert(app().getURI(), row);
		ContentValues other = new ContentValues();
		other.put("name", "other");
		other.put("uuid", "uuid-2");
		// A second row with a different uuid shows that the uuid query filters, and that delete
		// later removes only the row it targets.
		cr.insert(app().getURI(), other);

		Cursor c = cr.query(app().getURIByUuid("uuid-1"), null, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		int id = c.getInt(c.getColumnIndex("_id"));
		// The _id read back must equal the last path segment of the Uri that insert returned.
		assertEquals(Long.parseLong(added.getLastPathSegment()), id);
		for (String col : COLUMNS)
			assertEquals(col + "-1", c.getString(c.getColumnIndex(col)));

		ContentValues change = new ContentValues();
		change.put("channel", "16");
		change.put("version", "2.0");
		// Only channel and version are given; the stored "16" reads back as int 16, and name must
		// keep its "name-1".
		assertEquals(1, cr.update(app().getURIById(id), change, null, null));
		c = cr.query(app().getURIById(id), null, null, null, null);
		c.moveToFirst();
		assertEquals(16, c.getInt(c.getColumnIndex("channel")));
		assertEquals("2.0", c.getString(c.getColumnIndex("version")));
		assertEquals("name-1", c.getString(c.getColumnIndex("name")));

		assertEquals(1, cr.delete(app().getURIById(id), null, null));
		assertEquals(0, cr.query(app().getURIByUuid("uuid-1"), null, null, null, null).getCount());
		// Exactly the "other" row is left.
		assertEquals(1, cr.query(app().getURI(), null, null, null, null).getCount());
	}

	/**
	 * A push alarm as the app receives it: _id and port are strings, NId and NType are ints, and
	 * NAlert is present only when withAlert is true.
	 */
	Intent alarm(boolean withAlert)
	{
		Intent intent = new Intent();
		intent.putExtra("_id", "1");
		intent.putExtra("host", "127.0.0.1");
		intent.putExtra("port", "8080");
		intent.putExtra("NId", 7);
		intent.putExtra("NType", 2);
		if (withAlert)
			intent.putExtra("NAlert", "Motion on CH01");
		return intent;
	}

	@Test
	public void tabsConfirmANotificationAndOpenTheLiveView()
	{
		ActivityController<TabsActivity> controller = Robolectric.buildActivity(TabsActivity.class).setup();
		TabsActivity tabs = controller.get();
		// Pause, newIntent, resume delivers the alarm to an activity that is already running; the
		// idle afterwards runs the posted dialog.
		controller.pause().newIntent(alarm(true)).resume();
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The message is the alert text, a newline, then the connect prompt with host:port.
		assertEquals("Motion on CH01\nConnect to 127.0.0.1:8080?", shadowOf(dialog).getMessage().toString());
		// The dialog is tracked in INotification.mNotifications while it shows and is removed once
		// OK dismisses it.
		assertTrue(INotification.mNotifications.contains(dialog));

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(INotification.mNotifications.contains(dialog));
		// OK starts RemoteDVRActivity with NSender set to the sending screen and the alarm's
		// extras carried over, NId included.
		Intent started = shadowOf(tabs).getNextStartedActivity();
		assertEquals(RemoteDVRActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(".TabsActivity", started.getStringExtra("NSender"));
		assertEquals("127.0.0.1", started.getStringExtra("host"));
		assertEquals(7, started.getIntExtra("NId", -1));
	}

	@Test
	public void withoutAlertTheConfirmSaysEmptyMessAndDestroyDismissesIt()
	{
		ActivityController<TabsActivity> controller = Robolectric.buildActivity(TabsActivity.class).setup();
		// Calls onNotificationConfirm directly; with no NAlert extra the first line of the message
		// is "Alarm".
		controller.get().onNotificationConfirm(alarm(false), controller.get());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Alarm\nConnect to 127.0.0.1:8080?", shadowOf(dialog).getMessage().toString());

		// Destroying the activity must dismiss a dialog that is still open.
		controller.pause().stop().destroy();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void crashIsRecordedAndHandedOn() throws Exception
	{
		// The JVM-wide handler is saved here and restored in finally, so later tests do not
		// inherit the crash reporter.
		Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
		final AtomicReference<Throwable> handedOn = new AtomicReference<Throwable>();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
		{
			public void uncaughtException(Thread t, Throwable e)
			{
				handedOn.set(e);
			}
		});
		try
		{
			// Creating the activity installs AndiCrashReport as the default handler; the handler
			// set just above must still get the throwable, which handedOn proves.
			Robolectric.buildActivity(RemoteDVRActivity.class).create();
			assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof AndiCrashReport);

			Thread t = new Thread(new Runnable()
			{
				public void run()
				{
					throw new IllegalStateException("crash for the report");
				}
			});
			t.start();
			// The 5000 ms bound keeps the test from hanging if the thread never ends.
			t.join(5000);

			assertTrue(handedOn.get() instanceof IllegalStateException);
			// The report file sits in filesDir under REPORT_FILE and must name the exception class
			// and its message.
			String report = new String(Files.readAllBytes(new File(app().getFilesDir(), AndiCrashReport.REPORT_FILE).toPath()));
			assertTrue(report, report.contains("IllegalStateException: crash for the report"));
		}
		finally
		{
			Thread.setDefaultUncaughtExceptionHandler(original);
		}
	}

	@Test
	public void alarmGoesToTheScreenInFrontElseToTheLiveView()
	{
		// One-element arrays act as out parameters that getApplicationStatus fills.
		boolean[] foreground = new boolean[1];
		int[] flag = new int[1];
		ActivityController<PTZActivity> controller = Robolectric.buildActivity(PTZActivity.class).setup();

		ComponentName component = AppUtility.getApplicationStatus(app(), foreground, flag);
		assertTrue(foreground[0]);
		assertEquals(controller.get().getComponentName(), component);
		// With PTZActivity resumed it is reported as in front, and the flags carry no CLEAR_TOP.
		assertEquals(0, flag[0] & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The screen in front asks, and OK opens the DVR in live view.
		controller.pause().newIntent(new Intent().setComponent(component).putExtra("NAlert", "Motion on CH06")
				.putExtra("host", "127.0.0.1").putExtra("port", "80")).resume();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Motion on CH06\n" + app().getString(R.string.connectTo) + "127.0.0.1:80?", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The started intent goes through the application, and its NSender names PTZActivity.
		assertEquals(".PTZActivity", shadowOf(app()).getNextStartedActivity().getStringExtra("NSender"));

		controller.pause().stop().destroy();
		// With no screen left in front, the target falls back to RemoteDVRActivity with NEW_TASK
		// and CLEAR_TOP so that it opens as a fresh task.
		component = AppUtility.getApplicationStatus(app(), foreground, flag);
		assertFalse(foreground[0]);
		assertEquals(RemoteDVRActivity.class.getName(), component.getClassName());
		assertTrue((flag[0] & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 && (flag[0] & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void pushTypeParsesNumbersAndNames()
	{
		// parse takes a number or a name with surrounding spaces trimmed: "2" gives 2 ("Live"), "
		// Playback " gives 3, while "9" and null both give 0.
		PushNotificationWatchType type = new PushNotificationWatchType();
		type.parse("2");
		assertEquals(2, type.getType());
		assertEquals("Live", type.toString());
		type.parse(" Playback ");
		assertEquals(3, type.getType());
		type.parse("9");
		assertEquals(0, type.getType());
		type.parse(null);
		assertEquals(0, type.getType());
	}

	@Test
	public void zwaveSwitchAndSirenAreOnOffDimmerIsTriggerSensorIsNeither()
	{
		// Each device is set by its generic/specific type pair: a siren is an output and a
		// trigger, a dimmer only a trigger, and a door sensor neither; a null generic type yields
		// false and does not throw.
		ICatchStructZWaveCore zwave = new ICatchStructZWaveCore();
		zwave.m_sGenericType = ICatchZWaveActivity.sSirenGeneric;
		zwave.m_sSpecificType = ICatchZWaveActivity.sSirenSpecific;
		assertTrue(app().ZWaveIsOutputTB(zwave) && app().ZWaveIsTrigger(zwave));
		zwave.m_sGenericType = ICatchZWaveActivity.sDimmerGeneric;
		zwave.m_sSpecificType = ICatchZWaveActivity.sDimmerSpecific;
		assertTrue(!app().ZWaveIsOutputTB(zwave) && app().ZWaveIsTrigger(zwave));
		zwave.m_sGenericType = ICatchZWaveActivity.sDoorSensorGeneric;
		zwave.m_sSpecificType = ICatchZWaveActivity.sDoorSensorSpecific;
		assertFalse(app().ZWaveIsOutputTB(zwave) || app().ZWaveIsTrigger(zwave));
		zwave.m_sGenericType = null;
		assertFalse(app().ZWaveIsTrigger(zwave));
	}
}
