/*
 * Tests pushes, Drive backup of the DVR list, push registration and connecting by UID. A push is
 * built as a GCM RECEIVE intent with "aps" and "iwatch" JSON extras; broadcast, it makes the app
 * start the service named by R.string.GCMClass, which runStartedService then runs, while other
 * tests run a chosen IntentService directly through runService. Notifications are read back from
 * the shadow NotificationManager, and Drive results from the files under files/gdrive, each a
 * ".meta" file with its content file beside it. Live-view tests share LiveTestSupport's DVR server
 * and activity, closed after every test.
 */
package remote.iWatchDVR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.google.android.gcm.GCMRegistrar;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest
{
	/**
	 * The same application instance that LiveTestSupport works with, so rows added here are the
	 * ones live view sees.
	 */
	private final RemoteDVRApplication m_app = (RemoteDVRApplication) RuntimeEnvironment.getApplication();
	/**
	 * Built for every test, also those that never connect; close always closes it.
	 */
	private LiveTestSupport m_live = new LiveTestSupport();

	@After
	public void close()
	{
		m_live.close();
	}

	private void addDvr(String name, String host, String port, String uuid)
	{
		ContentValues v = new ContentValues();
		v.put("name", name);
		v.put("host", host);
		v.put("port", port);
		v.put("user", "admin");
		v.put("password", "1234");
		v.put("uuid", uuid);
		// Rows go through the app's content provider at getURI; the first row of a test gets _id
		// "1", as the notification test expects.
		m_app.getContentResolver().insert(m_app.getURI(), v);
	}

	private static Intent push(String uuid, String type, int channel)
	{
		// Channel counts from 0 while the alert text counts from 1, so channel 5 reads "Motion on
		// CH06".
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		push.addCategory("remote.iWatchDVR");
		push.putExtra("aps", "{\"alert\":\"Motion on CH0" + (channel + 1) + "\"}");
		push.putExtra("iwatch", "{\"uuid\":\"" + uuid + "\",\"datetime\":1000,\"channel\":" + channel + ",\"type\":\"" + type + "\"}");
		return push;
	}

	// Runs a service as the host would, and waits for the IntentService's worker to finish.
	private static void runService(Class<? extends Service> cls, Intent intent)
	{
		// IntentService hands its intent to a worker thread whose looper is named
		// "IntentService[...]"; idling every such looper runs that work now, so its notifications
		// or started activities exist when this returns.
		Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		for (Looper l : ShadowLooper.getAllLoopers())
			if (l.getThread().getName().startsWith("IntentService["))
				shadowOf(l).idle();
	}

	@SuppressWarnings("unchecked")
	private void runStartedService() throws Exception
	{
		// Idling lets the broadcast reach the app, which starts a service; it must be the class
		// that GCMClass names, loaded by reflection and run.
		LiveTestSupport.idle();
		Intent started = shadowOf(m_app).getNextStartedService();
		assertEquals(m_app.getString(R.string.GCMClass), started.getComponent().getClassName());
		runService((Class<? extends Service>) Class.forName(started.getComponent().getClassName()), started);
	}

	private List<Notification> notifications()
	{
		return shadowOf((NotificationManager) m_app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void pushAlarmPostsANotificationForTheSavedDvr() throws Exception
	{
		// A push for an unknown uuid posts nothing; the same push for the saved uuid posts one
		// notification titled with the saved name.
		addDvr("Shop", "127.0.0.1", "80", "uuid-shop");
		m_app.sendBroadcast(push("uuid-unknown", "2", 5));
		runStartedService();
		assertEquals(0, notifications().size());

		m_app.sendBroadcast(push("uuid-shop", "2", 5));
		runStartedService();
		assertEquals(1, notifications().size());
		Notification n = notifications().get(0);
		assertEquals("iWatchDVR - Shop", n.extras.getString(Notification.EXTRA_TITLE));
		// The tap intent opens live view with the saved row's _id and host plus channel, datetime,
		// the type parsed as a number and the alert text.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(RemoteDVRActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("1", tap.getStringExtra("_id"));
		assertEquals("127.0.0.1", tap.getStringExtra("host"));
		assertEquals(5, tap.getIntExtra("NChannel", -1));
		assertEquals(997, tap.getLongExtra("NDateTime", 0));
		assertEquals(2, tap.getIntExtra("NType", 0));
		assertEquals("Motion on CH06", tap.getStringExtra("NAlert"));

		// The other service: a push asking for nothing to watch gets no tap action.
		runService(GCMIntentServiceBrighton.class, push("uuid-shop", "0", 2));
		// The second notification is found by its text, since the order getAllNotifications
		// returns is not relied on.
		assertEquals(2, notifications().size());
		for (Notification other : notifications())
			if ("Motion on CH03".equals(other.extras.getString(Notification.EXTRA_TEXT)))
				n = other;
		assertEquals("iWatchDVR - Shop", n.extras.getString(Notification.EXTRA_TITLE));
		assertNull(n.contentIntent);
	}

	private void driveAction(TabsActivity tabs, int item)
	{
		// Opens the Drive dialog, picks an item (0 imports, 1 exports in these tests) and confirms
		// it, idling after each step so the dialogs and their tasks can advance.
		tabs.onGDriveClicked(null);
		LiveTestSupport.idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		LiveTestSupport.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		LiveTestSupport.idle();
	}

	// The text of the one file with this title in the Drive stand-in's folder; null when there is none.
	private static String driveFile(File dir, String title)
	{
		try {
			// A ".meta" file holds "title=..." and its content file has the same name without
			// ".meta"; the assertNull makes a second file with the same title fail the test.
			String found = null;
			for (File f : dir.listFiles())
				if (f.getName().endsWith(".meta") && new String(Files.readAllBytes(f.toPath())).contains("title=" + title)) {
					assertNull("one file only", found);
					found = new String(Files.readAllBytes(new File(dir, f.getName().replace(".meta", "")).toPath()), "UTF-8");
				}
			return found;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Test
	public void driveExportWritesTheListAndImportBringsItBack()
	{
		addDvr("Shop", "127.0.0.1", "80", "uuid-shop");
		final ActivityController<TabsActivity> screen = Robolectric.buildActivity(TabsActivity.class).setup();
		final TabsActivity tabs = screen.get();
		final File dir = new File(tabs.getFilesDir(), "gdrive");
		final String title = tabs.getString(R.string.gdrivefilename);

		// The first export creates the file, whose text must equal the exported list, and sets
		// m_idFile.
		driveAction(tabs, 1);
		final String first = tabs.GetExportedDeviceList();
		LiveTestSupport.waitFor("created", () -> first.equals(driveFile(dir, title)) && tabs.m_idFile != null);

		addDvr("Home", "127.0.0.1", "81", "uuid-home");
		// After a second row, exporting again must update the same file: driveFile fails if a
		// second file with the title appears.
		driveAction(tabs, 1);
		final String both = tabs.GetExportedDeviceList();
		LiveTestSupport.waitFor("updated", () -> both.equals(driveFile(dir, title)));
		// Fields are separated by "||" and rows by "@@", the saved row first.
		assertTrue(both.startsWith("Shop||127.0.0.1||80||admin||1234||") && both.contains("@@Home||127.0.0.1||81||"));

		// The table is emptied and given another row, so importing must replace it with the two
		// exported rows in both the list and the login page.
		m_app.getContentResolver().delete(m_app.getURI(), null, null);
		addDvr("Other", "127.0.0.1", "82", "uuid-other");
		driveAction(tabs, 0);
		LiveTestSupport.waitFor("imported", () -> both.equals(tabs.GetExportedDeviceList()));
		assertEquals(2, tabs.mTabsAdapter.m_LoginPage.mAdapter.getCount());

		// Recreated (e.g. turned), the screen still refreshes its restored list page on import.
		addDvr("Other", "127.0.0.1", "82", "uuid-other");
		// The row is added again so the import has something to change, and the recreated
		// activity, not the old one, must refresh its restored login page.
		final TabsActivity turned = screen.recreate().get();
		driveAction(turned, 0);
		LiveTestSupport.waitFor("imported again", () -> both.equals(turned.GetExportedDeviceList()));
		assertEquals(2, turned.mTabsAdapter.m_LoginPage.mAdapter.getCount());
	}

	@Test
	public void driveFailedListingIsToldAndALostBackupIsWrittenAnew() throws Exception
	{
		addDvr("Shop", "127.0.0.1", "80", "uuid-shop");
		final TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
		final File dir = new File(tabs.getFilesDir(), "gdrive");

		// Listing the folder fails on an entry it cannot read: told, and the export still writes its file.
		File broken = new File(dir, "broken.meta");
		// A directory named broken.meta cannot be read as a file, so listing the folder fails; the
		// user is told with retrieveerr and the export still creates its file.
		broken.mkdirs();
		driveAction(tabs, 1);
		assertTrue(ShadowToast.showedToast(tabs.getString(R.string.retrieveerr)));
		LiveTestSupport.waitFor("created", () -> tabs.m_idFile != null);
		broken.delete();

		// The listed backup's bytes are gone, so opening it to update fails: the list goes into a new backup.
		for (File f : dir.listFiles())
			if (!f.getName().endsWith(".meta"))
				f.delete();
		// Only the content files were deleted, so the listed backup still has its .meta but cannot
		// be opened for update; the export must create a new file with another id.
		final String lost = tabs.m_idFile.toString();
		driveAction(tabs, 1);
		LiveTestSupport.waitFor("created anew", () -> tabs.m_idFile != null && !lost.equals(tabs.m_idFile.toString()));
		// The content file is named by m_idFile's text after its first eight characters.
		assertEquals(tabs.GetExportedDeviceList(), new String(Files.readAllBytes(new File(dir, tabs.m_idFile.toString().substring(8)).toPath()), "UTF-8"));
		assertEquals(tabs.getString(R.string.successaddinglist), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void liveViewRegistersForPushesAndEnablingHandsTheTokenToTheDvr()
	{
		// Connecting registers for pushes; the id must match the registrar's and the registration
		// intent that was started.
		final RemoteDVRActivity a = m_live.connect();
		LiveTestSupport.waitFor("registration id", () -> a.mRegisterId != null && a.mRegisterId.length() > 0);
		assertEquals(GCMRegistrar.getRegistrationId(m_app), a.mRegisterId);
		Intent registration = shadowOf(m_app).getNextStartedService();
		assertEquals(a.mRegisterId, registration.getStringExtra("registration_id"));

		// Enabling pushes must send the registration id to the DVR.
		a.EnablePushNotification(true);
		LiveTestSupport.waitFor("token on the DVR", () -> m_live.dvr.pushTokens.contains(a.mRegisterId));
	}

	// Pops started activities until one of cls; null when none.
	private Intent nextStarted(Class<?> cls)
	{
		// Intents of other classes are discarded as it goes, so each call consumes what it passes
		// over.
		for (Intent next; (next = shadowOf(m_app).getNextStartedActivity()) != null;)
			if (next.getComponent().getClassName().equals(cls.getName()))
				return next;
		return null;
	}

	// The app is watching: the alarm comes to the live view, which asks first, then opens the channel.
	private void alarmWhileWatching(String type, int channel)
	{
		// With live view in use, the AuraTech service starts RemoteDVRActivity for the push;
		// delivering that intent after a pause, as the host does, makes live view ask, and OK
		// switches to 1x1 on that channel.
		runService(GCMIntentServiceAuraTech.class, push(m_live.dvr.uuid, type, channel));
		Intent alarm = nextStarted(RemoteDVRActivity.class);
		assertEquals(channel, alarm.getIntExtra("NChannel", -1));
		m_live.controller.pause().newIntent(alarm).resume();
		LiveTestSupport.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		LiveTestSupport.waitFor("channel " + channel + " in 1x1", () -> m_live.activity.getPreference().getDivide() == 1
				&& m_live.activity.getPreference().getVisualID() == channel);
	}

	@Test
	public void alarmWhileWatchingShowsItsChannelLiveWhenNoRecordingExists()
	{
		m_live.connect();
		// The DVR has no recordings, so after asking GetRecordList both alarms (types 2 and 3)
		// show their channel live.
		alarmWhileWatching("2", 5);
		alarmWhileWatching("3", 2);
		assertTrue(m_live.dvr.commands.toString().contains("GetRecordList"));
	}

	// Starts live view as the host does for the intent.
	private void start(Intent intent)
	{
		// Replaces LiveTestSupport's controller and activity so close acts on the one built here.
		m_live.controller = Robolectric.buildActivity(RemoteDVRActivity.class, intent).setup();
		m_live.activity = m_live.controller.get();
	}

	@Test
	public void tappedLiveAlarmConnectsAndShowsItsChannel()
	{
		// Saved with the DVR server's uuid and port so the push matches this row and its tap
		// connects to the server.
		addDvr("Shop", "127.0.0.1", m_live.port, m_live.dvr.uuid);
		runService(GCMIntentServiceAuraTech.class, push(m_live.dvr.uuid, "2", 5));
		start(shadowOf(notifications().get(0).contentIntent).getSavedIntent());
		LiveTestSupport.waitFor("channel 5 in 1x1", () -> m_app.m_bConnected
				&& m_live.activity.getPreference().getDivide() == 1 && m_live.activity.getPreference().getVisualID() == 5);
	}

	@Test
	public void tappedAlarmConnectsAndPlaysTheRecordingBack()
	{
		// The recording from 990 to 1200 covers the push's datetime of 1000, and type 3 asks for
		// playback.
		m_live.dvr.recordings.add(new long[] { 990, 1200 });
		addDvr("Shop", "127.0.0.1", m_live.port, m_live.dvr.uuid);
		runService(GCMIntentServiceAuraTech.class, push(m_live.dvr.uuid, "3", 5));
		// No Wi-Fi: the connection waits for the user's OK while the DVR says a recording exists.
		shadowOf(((ConnectivityManager) m_app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI)).setAvailableStatus(false);
		// Starts live view from the notification's tap intent, the way tapping it would.
		start(shadowOf(notifications().get(0).contentIntent).getSavedIntent());
		// Waits until live view either has HAVE_PLAYBACK pending or has already started something,
		// whichever comes first.
		LiveTestSupport.waitFor("the DVR's answer", () -> m_live.activity.mHandler.hasMessages(RemoteDVRActivity.HAVE_PLAYBACK)
				|| shadowOf(m_app).peekNextStartedActivity() != null);
		assertNull("no playback before connecting", nextStarted(PlayActivity.class));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		LiveTestSupport.waitFor("connection", () -> m_app.m_bConnected);
		final Intent[] play = { null };
		// Each poll advances the main looper's clock by 500 ms so delayed messages fire; the array
		// lets the lambda hand the found intent back.
		LiveTestSupport.waitFor("playback", () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			return (play[0] = nextStarted(PlayActivity.class)) != null; });
		assertEquals(5, play[0].getIntExtra("NChannel", -1));
		assertEquals(997, play[0].getLongExtra("NDateTime", 0));
	}

	@Test
	public void dvrSavedWithAUidConnectsThroughTheTunnel()
	{
		// The property maps the UID to the loopback address, so saving the UID as host makes live
		// view connect through the tunnel to the DVR server.
		System.setProperty("p2p.uid.SERVICESTEST0001", "127.0.0.1");
		m_live.host = "SERVICESTEST0001";
		m_live.launch();
		LiveTestSupport.waitFor("connection", () -> m_app.m_bConnected && !m_live.activity.Preparing());
		assertEquals("23561", m_live.activity.getPreference().getPort());
		assertTrue(m_live.dvr.commands.toString().contains("Login"));
	}
}
