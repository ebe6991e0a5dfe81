package remote.iWatchDVR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import com.google.android.gcm.GCMRegistrar;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest
{
	private final RemoteDVRApplication m_app = (RemoteDVRApplication) RuntimeEnvironment.getApplication();

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Background threads (stand-ins, AsyncTasks, the app's own threads) run for real: poll, idling the main looper.
	private static void waitFor(Callable<Boolean> done) throws Exception
	{
		for (int i = 0; i < 300 && !done.call(); i++) {
			idle();
			Thread.sleep(50);
		}
		assertTrue(done.call());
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
		m_app.getContentResolver().insert(m_app.getURI(), v);
	}

	private static Intent push(String uuid, String type, int channel)
	{
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		push.addCategory("remote.iWatchDVR");
		push.putExtra("aps", "{\"alert\":\"Motion on CH0" + (channel + 1) + "\"}");
		push.putExtra("iwatch", "{\"uuid\":\"" + uuid + "\",\"datetime\":1000,\"channel\":" + channel + ",\"type\":\"" + type + "\"}");
		return push;
	}

	// Runs a service as the host would, and waits for the IntentService's worker to finish.
	private static void runService(Class<? extends Service> cls, Intent intent)
	{
		Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		for (Looper l : ShadowLooper.getAllLoopers())
			if (l.getThread().getName().startsWith("IntentService["))
				shadowOf(l).idle();
	}

	@SuppressWarnings("unchecked")
	private void runStartedService() throws Exception
	{
		idle();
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
		addDvr("Shop", "127.0.0.1", "80", "uuid-shop");
		m_app.sendBroadcast(push("uuid-unknown", "2", 5));
		runStartedService();
		assertEquals(0, notifications().size());

		m_app.sendBroadcast(push("uuid-shop", "2", 5));
		runStartedService();
		assertEquals(1, notifications().size());
		Notification n = notifications().get(0);
		assertEquals("iWatchDVR - Shop", n.extras.getString(Notification.EXTRA_TITLE));
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(RemoteDVRActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("1", tap.getStringExtra("_id"));
		assertEquals("127.0.0.1", tap.getStringExtra("host"));
		assertEquals(5, tap.getIntExtra("NChannel", -1));
		assertEquals(997, tap.getLongExtra("NDateTime", 0));
		assertEquals(2, tap.getIntExtra("NType", 0));
		assertEquals("Motion on CH06", tap.getStringExtra("NAlert"));

		// The other service: a push asking for nothing to watch gets no tap action.
		runService(GCMIntentServiceBrighton.class, push("uuid-shop", "0", 5));
		assertEquals(2, notifications().size());
		assertNull(notifications().get(1).contentIntent);
	}

	private void driveAction(TabsActivity tabs, int item)
	{
		tabs.onGDriveClicked(null);
		idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static String driveFile(File dir, String title) throws Exception
	{
		String found = null;
		for (File f : dir.listFiles())
			if (f.getName().endsWith(".meta") && new String(Files.readAllBytes(f.toPath())).contains("title=" + title)) {
				assertNull("one file only", found);
				found = new String(Files.readAllBytes(new File(dir, f.getName().replace(".meta", "")).toPath()), "UTF-8");
			}
		return found;
	}

	@Test
	public void driveExportWritesTheListAndImportBringsItBack() throws Exception
	{
		addDvr("Shop", "127.0.0.1", "80", "uuid-shop");
		final TabsActivity tabs = Robolectric.buildActivity(TabsActivity.class).setup().get();
		final File dir = new File(tabs.getFilesDir(), "gdrive");
		final String title = tabs.getString(R.string.gdrivefilename);

		driveAction(tabs, 1);
		final String first = tabs.GetExportedDeviceList();
		waitFor(() -> first.equals(driveFile(dir, title)) && tabs.m_idFile != null);

		addDvr("Home", "127.0.0.1", "81", "uuid-home");
		driveAction(tabs, 1);
		final String both = tabs.GetExportedDeviceList();
		waitFor(() -> both.equals(driveFile(dir, title)));
		assertTrue(both.startsWith("Shop||127.0.0.1||80||admin||1234||") && both.contains("@@Home||127.0.0.1||81||"));

		m_app.getContentResolver().delete(m_app.getURI(), null, null);
		addDvr("Other", "127.0.0.1", "82", "uuid-other");
		driveAction(tabs, 0);
		waitFor(() -> both.equals(tabs.GetExportedDeviceList()));
		assertEquals(2, tabs.mTabsAdapter.m_LoginPage.mAdapter.getCount());
	}

	@Test
	public void liveViewRegistersForPushesAndEnablingHandsTheTokenToTheDvr()
	{
		LiveTestSupport s = new LiveTestSupport();
		try {
			final RemoteDVRActivity a = s.connect();
			LiveTestSupport.waitFor("registration id", () -> a.mRegisterId != null && a.mRegisterId.length() > 0);
			assertEquals(GCMRegistrar.getRegistrationId(m_app), a.mRegisterId);
			Intent registration = shadowOf(m_app).getNextStartedService();
			assertEquals(a.mRegisterId, registration.getStringExtra("registration_id"));

			a.EnablePushNotification(true);
			LiveTestSupport.waitFor("token on the DVR", () -> s.dvr.pushTokens.contains(a.mRegisterId));
		} finally {
			s.close();
		}
	}

	// The app is watching: the alarm comes to the live view, which asks first, then opens the channel.
	private void alarmWhileWatching(LiveTestSupport s, String type, int channel)
	{
		runService(GCMIntentServiceAuraTech.class, push(s.dvr.uuid, type, channel));
		Intent alarm = shadowOf(m_app).getNextStartedActivity();
		s.controller.pause().newIntent(alarm).resume();
		LiveTestSupport.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		LiveTestSupport.waitFor("channel " + channel + " in 1x1", () -> s.activity.getPreference().getDivide() == 1
				&& s.activity.getPreference().getVisualID() == channel);
	}

	@Test
	public void alarmWhileWatchingShowsItsChannelLiveWhenNoRecordingExists()
	{
		LiveTestSupport s = new LiveTestSupport();
		try {
			s.connect();
			alarmWhileWatching(s, "2", 5);
			alarmWhileWatching(s, "3", 2);
			assertTrue(s.dvr.commands.toString().contains("GetRecordList"));
		} finally {
			s.close();
		}
	}

	@Test
	public void tappedAlarmConnectsAndPlaysTheRecordingBack() throws Exception
	{
		LiveTestSupport s = new LiveTestSupport();
		try {
			s.dvr.recordings.add(new long[] { 990, 1200 });
			addDvr("Shop", "127.0.0.1", s.port, s.dvr.uuid);
			runService(GCMIntentServiceAuraTech.class, push(s.dvr.uuid, "3", 5));
			Intent tap = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
			s.controller = Robolectric.buildActivity(RemoteDVRActivity.class, tap).setup();
			s.activity = s.controller.get();
			LiveTestSupport.waitFor("connection", () -> s.app.m_bConnected);
			Intent play = null;
			for (int i = 0; i < 300 && play == null; i++) {
				LiveTestSupport.idle();
				for (Intent next; (next = shadowOf(s.activity).getNextStartedActivity()) != null;)
					if (next.getComponent().getClassName().equals(PlayActivity.class.getName()))
						play = next;
				Thread.sleep(50);
			}
			assertNotNull(play);
			assertEquals(5, play.getIntExtra("NChannel", -1));
			assertEquals(997, play.getLongExtra("NDateTime", 0));
		} finally {
			s.close();
		}
	}

	@Test
	public void dvrSavedWithAUidConnectsThroughTheTunnel()
	{
		LiveTestSupport s = new LiveTestSupport();
		try {
			System.setProperty("p2p.uid.SERVICESTEST0001", "127.0.0.1");
			addDvr("Tunnel", "SERVICESTEST0001", s.port, null);
			s.controller = Robolectric.buildActivity(RemoteDVRActivity.class).setup();
			s.activity = s.controller.get();
			Intent data = new Intent();
			try (Cursor c = m_app.getContentResolver().query(m_app.getURI(), null, null, null, null)) {
				c.moveToFirst();
				for (String key : new String[] { "_id", "name", "host", "port", "user", "password", "method" })
					data.putExtra(key, c.getString(c.getColumnIndexOrThrow(key)));
			}
			s.activity.onActivityResult(1, android.app.Activity.RESULT_OK, data);
			LiveTestSupport.waitFor("connection", () -> s.app.m_bConnected && !s.activity.Preparing());
			assertEquals("23561", s.activity.getPreference().getPort());
			assertTrue(s.dvr.commands.toString().contains("Login"));
		} finally {
			s.close();
		}
	}
}
