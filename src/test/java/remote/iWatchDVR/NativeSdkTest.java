/*
 * Runs the connection and device commands of RemoteDVRActivity against a StandInDvr: login success
 * and failure, the connect method the row holds, channel masks and stream choice, events raised by
 * the device, push registration and two-way talk. Each test uses a new LiveTestSupport and ends
 * with close(), and changes the device or row fields before launch. Device-side state such as
 * videoMask, pushTokens and talkBlockSizes is polled with waitFor, since it changes on other
 * threads.
 */
package remote.iWatchDVR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static remote.iWatchDVR.LiveTestSupport.waitFor;

import android.os.Message;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import remote.iWatchDVR.Native.PeerSDK.Peer.Peer;
import standin.StandInDvr;

@RunWith(RobolectricTestRunner.class)
public class NativeSdkTest
{
	LiveTestSupport t;

	@Before
	public void setUp()
	{
		t = new LiveTestSupport();
	}

	@After
	public void tearDown()
	{
		t.close();
		// Clears the audio source a talk test set, so it does not carry over to later tests.
		ShadowAudioRecord.clearSource();
	}

	private void assertConnectFailed()
	{
		// The failure shows in the existing progress dialog; its message is read by reflection
		// from the "mMessage" field.
		waitFor("connect-failed dialog", () -> t.activity.mProgressDialog != null && t.activity.mProgressDialog.isShowing());
		assertEquals(t.app.getString(R.string.connetFailed),
				ReflectionHelpers.getField(t.activity.mProgressDialog, "mMessage").toString());
		assertFalse(t.app.m_bConnected);
	}

	@Test
	public void savedDvrConnectsFillsItsRowAndHidesProgressAtFirstFrame()
	{
		// Leaves 8 channels, so after login the row's channel column must read "8".
		t.dvr.channelNames.subList(8, 16).clear();
		t.connect();
		assertEquals("8", t.row("channel"));
		assertEquals(t.dvr.version, t.row("version"));
		assertEquals(t.dvr.uuid, t.row("uuid"));
		waitFor("first frame", () -> t.activity.getStream().firstFrameGot);
		// The progress bar hides once the first frame arrives.
		assertEquals(android.view.View.INVISIBLE, t.activity.findViewById(R.id.progressBar).getVisibility());
	}

	@Test
	public void wrongPasswordEndsInConnectFailed()
	{
		t.password = "not-" + t.dvr.password;
		t.launch();
		assertConnectFailed();
		// A rejected login must reach the device with no commands.
		assertTrue(t.dvr.commands.isEmpty());
	}

	@Test
	public void unreachablePortEndsInConnectFailed() throws Exception
	{
		// Binding port 0 gives a free port; closing it leaves nothing listening there.
		try (ServerSocket closed = new ServerSocket(0))
		{
			t.port = Integer.toString(closed.getLocalPort());
		}
		t.launch();
		assertConnectFailed();
	}

	@Test
	public void dvrSavedAsOnvifConnectsByDvrProtocolAndRowFollows()
	{
		t.method = t.app.getString(R.string.connectmethod2);
		t.connect();
		// The device is a DVR, so the saved method is corrected to connectmethod1 and the layout
		// is 4 panes.
		assertEquals(t.app.getString(R.string.connectmethod1), t.row("method"));
		assertEquals(t.dvr.uuid, t.row("uuid"));
		assertEquals(4, t.app.getPreference().getDivide()); // a DVR, not an IP camera
	}

	@Test
	public void onvifCameraSavedAsDvrConnectsByOnvifAndRowFollows()
	{
		// The device answers as ONVIF while the row says DVR protocol; the row is changed to
		// connectmethod2, the layout to 1 pane, and PTZ becomes available.
		t.dvr.onvif = true;
		t.connect();
		assertEquals(t.app.getString(R.string.connectmethod2), t.row("method"));
		assertEquals(1, t.app.getPreference().getDivide()); // an IP camera
		assertTrue(t.app.getPeer().getPTZ() != null);
	}

	@Test
	public void channelMaskAndMainSubStreamReachTheDevice()
	{
		t.connect();
		// At connect the device gets the preference's video channel bits.
		assertEquals(t.app.getPreference().getVideoChbits(), t.dvr.videoMask);
		Message m = Message.obtain();
		m.what = Event.PEERSTREAM_SET_CHANNELS_MASK;
		// arg1 is the video mask and arg2 the audio mask: 0x5 is channels 0 and 2, 0x1 is channel
		// 0.
		m.arg1 = 0x5;
		m.arg2 = 0x1;
		t.activity.getEvent().sendMessage(m);
		waitFor("mask", () -> t.dvr.videoMask == 0x5 && t.dvr.audioMask == 0x1);
		m = Message.obtain();
		m.what = Event.PEERSTREAM_SET_ACTIVE;
		// arg1 1 selects the sub stream, after which the main-stream button shows as the way back.
		m.arg1 = 1;
		t.activity.getEvent().sendMessage(m);
		waitFor("sub stream", () -> t.dvr.activeStream == 1);
		waitFor("main stream button", () -> t.activity.findViewById(R.id.button_mainStream).getVisibility() == android.view.View.VISIBLE);
	}

	@Test
	public void deviceEventsReachStatusPopupAndZWaveList()
	{
		t.connect();
		// The Z-Wave list must be in place before a Z-Wave event is raised.
		waitFor("Z-Wave list", () -> t.app.m_bIsZWaveInit);
		t.dvr.raiseMotion(0x2, 0);
		t.dvr.raiseVideoLoss(0x4, 0);
		// Both popups, portrait and landscape, must get the marks: motion bit 0x2 and loss bit
		// 0x4.
		waitFor("status", () -> t.activity.mStatusPopupPort != null && t.activity.mStatusPopupPort.mMotion == 0x2
				&& t.activity.mStatusPopupLand.mLoss == 0x4);
		StandInDvr.Peripheral door = t.dvr.peripherals.get(0);
		// Tamper value 255 on the first peripheral's node; the other values are -1.
		t.dvr.raiseZWave(0, door.node, -1, -1, 255, -1);
		waitFor("tamper alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null && "Someone has wrecked your door"
				.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		assertEquals(255, (int) t.app.m_ZWaveList.get(0).m_nTamper);
	}

	@Test
	public void notificationsRegisterAndUnregisterTheAppOnTheDevice()
	{
		t.connect();
		// Registration needs a non-empty register id first.
		waitFor("GCM id", () -> t.activity.mRegisterId != null && t.activity.mRegisterId.length() > 0);
		t.activity.EnablePushNotification(true);
		// Enabling adds the id to the device's tokens, and mIsPushNotificationRegistered follows;
		// disabling empties the tokens.
		waitFor("registered", () -> t.dvr.pushTokens.contains(t.activity.mRegisterId));
		waitFor("toggle state", () -> t.activity.mIsPushNotificationRegistered);
		t.activity.EnablePushNotification(false);
		waitFor("unregistered", () -> t.dvr.pushTokens.isEmpty());
	}

	@Test
	public void talkSendsAdpcmBlocksToTheDevice()
	{
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
		{
			@Override
			public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking)
			{
				// Every odd byte gets (byte)(i*7); the 20 ms sleep paces the reads like a live
				// recording.
				for (int i = offset; i + 1 < offset + size; i += 2)
					buffer[i + 1] = (byte) (i * 7);
				try
				{
					Thread.sleep(20);
				}
				catch (InterruptedException e)
				{
				}
				return size;
			}
		});
		t.connect();
		t.activity.getHandler().sendEmptyMessage(DisplayActivity.TWOWAY_START);
		// Waits for three blocks, then stops; every block must be 164 bytes and the talk data an
		// exact multiple of that.
		waitFor("talk", () -> t.dvr.talkBlockSizes.size() >= 3);
		t.activity.getHandler().sendEmptyMessage(DisplayActivity.TWOWAY_STOP);
		LiveTestSupport.idle();
		List<Integer> sizes = new ArrayList<Integer>(t.dvr.talkBlockSizes);
		for (int size : sizes)
			assertEquals(164, size);
		assertEquals(164 * sizes.size(), t.dvr.talk.size());
	}

	@Test
	public void adpcmBlockIs164BytesWithTheFirstSampleInItsHeader()
	{
		Peer peer = new Peer();
		peer.ADPCMEncoderInit(1, 16, 8000);
		short[] pcm = new short[640];
		// 320 samples of a sine around -1234, then 320 zeros, all encoded into one 164-byte block.
		for (int i = 0; i < 320; i++)
			pcm[i] = (short) (-1234 + 3000 * Math.sin(i / 5.0));
		byte[] block = new byte[164];
		peer.ADPCMEncoderProcess(pcm, 640, block, 164);
		// Bytes 0-1 hold the first sample, low byte first, so they read back -1234; byte 2 starts
		// at 0.
		assertEquals(-1234, (short) (block[0] & 0xFF | block[1] << 8));
		assertEquals(0, block[2]);
		assertTrue(block[163] != 0);
		peer.ADPCMEncoderProcess(pcm, 640, block, 164);
		// The second call starts from the state the first one left, so byte 2 is no longer 0.
		assertTrue("step index carries over", block[2] > 0);
	}
}
