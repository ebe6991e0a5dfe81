/*
 * Exercises the popups of live view over a connected StandInDvr: channel and page pickers behind
 * the layout buttons, the stream popup with audio and talk, the status popup's loss and motion
 * cells, and the control popup with push, relay and Z-Wave. Each action goes through a view click
 * or long click, and its effect is checked in the preference, the popup's views or the device's
 * state. The Z-Wave test also covers leaving live view and coming back, with m_bForceNoDisconnect
 * keeping the connection open meanwhile.
 */
package remote.iWatchDVR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static remote.iWatchDVR.LiveTestSupport.idle;
import static remote.iWatchDVR.LiveTestSupport.waitFor;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class PopupsTest
{
	LiveTestSupport t;
	RemoteDVRActivity a;

	@Before
	public void setUp()
	{
		t = new LiveTestSupport();
	}

	@After
	public void tearDown()
	{
		t.close();
		ShadowAudioRecord.clearSource();
	}

	/** Opens a popup by long-pressing its live-panel button, then taps its entry i. */
	Button pick(int buttonId, PopupWindowBase popup, int i)
	{
		// A long press opens the popup; entry i is child i of popup_list, and picking it must
		// close the popup.
		a.findViewById(buttonId).performLongClick();
		assertTrue(popup.isShowing());
		Button b = (Button) ((ViewGroup) popup.findViewById(R.id.popup_list)).getChildAt(i);
		b.performClick();
		idle();
		assertFalse(popup.isShowing());
		return b;
	}

	/**
	 * The layout, the chosen channel or page index, and the name label.
	 */
	void assertShown(int divide, int visualID, String name)
	{
		assertEquals(divide, a.getPreference().getDivide());
		assertEquals(visualID, a.getPreference().getVisualID());
		assertEquals(name, ((TextView) a.findViewById(R.id.text_channelName)).getText().toString());
	}

	@Test
	public void channelAndPagePopupsJumpToTheChosenChannelOrPage()
	{
		a = t.connect();
		// Entry 5 of the 1x1 popup is CH06, visual id 5; the device then streams only bit 1<<5.
		assertEquals("CH06", pick(R.id.button_1x1, a.m1x1PopupPort, 5).getText().toString());
		assertShown(1, 5, "CH06");
		waitFor("channel 6 streamed", () -> t.dvr.videoMask == 1 << 5);
		assertEquals(t.app.getString(R.string._2x2_ch2), pick(R.id.button_2x2, a.m2x2PopupPort, 2).getText().toString());
		assertShown(4, 2, t.app.getString(R.string._2x2_ch2));
		pick(R.id.button_3x3, a.m3x3Popup, 1);
		assertShown(9, 1, t.app.getString(R.string._3x3_ch1));
		pick(R.id.button_4x4, a.m4x4Popup, 0);
		assertShown(16, 0, t.app.getString(R.string._4x4_ch0));
	}

	@Test
	public void streamPopupSwitchesStreamAudioAndTalk()
	{
		// Leaves the buffer as it is and only paces reads at 20 ms, so talk produces blocks.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
		{
			@Override
			public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking)
			{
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
		a = t.connect();
		PopupWindowStream p = a.mStreamPopup;
		// A short click on the stream button opens the popup rather than switching.
		a.findViewById(R.id.button_subStream).performClick();
		assertTrue(p.isShowing());
		p.findViewById(R.id.button_stream_sub).performClick();
		waitFor("sub stream", () -> t.dvr.activeStream == 1 && a.findViewById(R.id.button_mainStream).getVisibility() == View.VISIBLE);
		p.findViewById(R.id.button_stream_main).performClick();
		waitFor("main stream", () -> t.dvr.activeStream == 0 && a.findViewById(R.id.button_subStream).getVisibility() == View.VISIBLE);

		// The audio toggle flips isplaymusic each click.
		p.findViewById(R.id.toggle_audio).performClick();
		idle();
		assertTrue(a.isplaymusic);
		p.findViewById(R.id.toggle_audio).performClick();
		idle();
		assertFalse(a.isplaymusic);

		ToggleButton talk = (ToggleButton) p.findViewById(R.id.toggle_talk);
		talk.performClick();
		waitFor("talk", () -> t.dvr.talkBlockSizes.size() >= 2);
		// Stopping talk clears m_bTwoWayActive and unchecks the toggle.
		p.DoTwoWayStop(a);
		idle();
		assertFalse(a.m_bTwoWayActive || talk.isChecked());

		// For an ONVIF connection, talk and audio are hidden.
		p.DoSoundUI(ICatchEnumConnectionMethod.IC_METHOD_ONVIF);
		assertEquals(View.GONE, talk.getVisibility());
		assertEquals(View.GONE, p.findViewById(R.id.toggle_audio).getVisibility());
	}

	String cell(int ch)
	{
		// Cells are indexed by channel; an unmarked cell shows the two-digit channel number.
		return t.activity.mStatusPopupPort.mCells[ch].getText().toString();
	}

	@Test
	public void statusPopupShowsLossAndMotionOfTheRightChannels()
	{
		a = t.connect();
		a.findViewById(R.id.button_status).performClick();
		assertTrue(a.mStatusPopupPort.isShowing());
		String loss = t.app.getString(R.string.popup_status_loss), motion = t.app.getString(R.string.popup_status_motion);
		// Loss 0x5 marks channels 0 and 2 and motion 0x2 marks channel 1; cell 3 stays plain "04".
		t.dvr.raiseVideoLoss(0x5, 0);
		t.dvr.raiseMotion(0x2, 0);
		waitFor("marks", () -> cell(0).contains(loss) && cell(1).contains(motion));
		assertTrue(cell(2).contains(loss) && !cell(2).contains(motion) && !cell(1).contains(loss));
		assertEquals("04", cell(3));
		// Second arguments clear bits: loss on channel 0 and motion on channel 1 go, while loss on
		// channel 2 remains.
		t.dvr.raiseVideoLoss(0, 0x1);
		t.dvr.raiseMotion(0, 0x2);
		waitFor("cleared", () -> cell(0).equals("01") && cell(1).equals("02"));
		assertTrue(cell(2).contains(loss));
	}

	@Test
	public void controlPopupSwitchesPushRelayAndOpensZWaveWhileLiveStays()
	{
		a = t.connect();
		// The push toggle needs a register id first.
		waitFor("GCM id", () -> a.mRegisterId != null && a.mRegisterId.length() > 0);
		a.findViewById(R.id.button_control).performClick();
		PopupWindowControl p = a.mControlPopup;
		assertTrue(p.isShowing());

		View push = p.findViewById(R.id.toggle_notification);
		push.performClick();
		waitFor("registered", () -> t.dvr.pushTokens.contains(a.mRegisterId) && ((ToggleButton) push).isChecked());
		push.performClick();
		waitFor("unregistered", () -> t.dvr.pushTokens.isEmpty() && !a.mIsPushNotificationRegistered);

		View relay = p.findViewById(R.id.toggle_relay);
		relay.performClick();
		// Each click flips relay 0 on the device.
		waitFor("relay on", () -> t.dvr.relays[0]);
		relay.performClick();
		waitFor("relay off", () -> !t.dvr.relays[0]);

		p.findViewById(R.id.button_zwave).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ICatchZWaveActivity.class.getName(), next.getComponent().getClassName());
		// The Z-Wave screen gets the row's host, port and login as its extras.
		assertEquals("127.0.0.1:" + t.dvr.getPort() + " admin 1234", next.getStringExtra("sHost") + ":"
				+ next.getStringExtra("sPort") + " " + next.getStringExtra("sAcc") + " " + next.getStringExtra("sPwd"));
		// The flag is set before leaving; pausing live view with it set keeps the connection, and
		// setting up the Z-Wave screen clears it.
		assertTrue(t.app.m_bForceNoDisconnect);
		t.controller.pause();
		Robolectric.buildActivity(ICatchZWaveActivity.class, next).setup();
		assertFalse(t.app.m_bForceNoDisconnect);
		assertTrue(t.app.m_bConnected && t.app.getPeer() != null);
		t.controller.resume();
		// On resume, live view asks for its channels again.
		waitFor("live again", () -> t.dvr.videoMask == t.app.getPreference().getVideoChbits());
	}

	@Test
	public void withoutRelayPermissionPushOrZWaveTheirControlsAreHidden()
	{
		// With relay permission, push and Z-Wave off on the device, their four controls are gone
		// and the Z-Wave pane shows the nozwave title.
		t.dvr.relayPermission = false;
		t.dvr.push = false;
		t.dvr.zwave = false;
		a = t.connect();
		PopupWindowControl p = a.mControlPopup;
		for (int id : new int[] {R.id.toggle_relay, R.id.toggle_notification, R.id.button_zwave, R.id.button_smartpanel})
			assertEquals(View.GONE, p.findViewById(id).getVisibility());
		ICatchZWaveLivePane pane = (ICatchZWaveLivePane) a.getFragmentManager().findFragmentById(R.id.zwave_live_pane);
		assertEquals(t.app.getString(R.string.nozwave), ((TextView) pane.getView().findViewById(R.id.ZWaveTitle)).getText().toString());
	}
}
