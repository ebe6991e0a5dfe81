// Stands in for the Peer part of the native library peersdk-jni: the natives callers use, done by
// talking to the DVR (StandInDvr) over HTTP POST /dvr/cmd with Basic auth, and a real IMA ADPCM encoder.
package standin;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import remote.iWatchDVR.Native.NativeBaseObject;
import remote.iWatchDVR.Native.PeerSDK.Peer.Channel.PeerChannel;
import remote.iWatchDVR.Native.PeerSDK.Peer.Channel.PeerVideo;
import remote.iWatchDVR.Native.PeerSDK.Peer.Event.Args.VideoLossChangedEventArgs;
import remote.iWatchDVR.Native.PeerSDK.Peer.Event.Args.VideoMotionChangedEventArgs;
import remote.iWatchDVR.Native.PeerSDK.Peer.Event.Args.ZWaveMessageOccurredEventArgs;
import remote.iWatchDVR.Native.PeerSDK.Peer.IO.PeerPTZ;
import remote.iWatchDVR.Native.PeerSDK.Peer.IO.PeerRelay;
import remote.iWatchDVR.Native.PeerSDK.Peer.Peer;
import remote.iWatchDVR.Native.PeerSDK.Peer.Stream.PeerStream;
import remote.iWatchDVR.Native.PeerSDK.Type.DateTime;

/**
 * A connected peer keeps what the device told at login and polls the device for events, handing
 * them to the listeners the app registered, until it is released.
 */
@Implements(value = Peer.class, isInAndroidSdk = false)
public class ShadowPeer
{
	static final int[] STEPS = {7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50,
			55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408,
			449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499,
			2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487,
			12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};
	static final int[] INDEX_STEPS = {-1, -1, -1, -1, 2, 4, 6, 8};

	@RealObject
	Peer mReal;
	String mHost, mUser, mPass, mVersion, mUuid;
	int mPort, mPermission, mIndex;
	volatile boolean mConnected;
	boolean mHasZWave, mPush;
	PeerChannel[] mChannels = new PeerChannel[0];
	PeerRelay[] mRelays = new PeerRelay[0];
	PeerPTZ mCameraPTZ;
	String[] mTalk = new String[4];
	volatile NativeBaseObject.VideoLossChangedListener mVideoLoss;
	volatile NativeBaseObject.VideoMotionChangedListener mMotion;
	final List<NativeBaseObject.ZWaveMessageOccurredListener> mZWave = new CopyOnWriteArrayList<NativeBaseObject.ZWaveMessageOccurredListener>();

	/** Sends one command to the device; its answer element, or null when refused or unreachable. */
	static Element send(String host, String port, String user, String pass, String command)
	{
		try
		{
			HttpURLConnection c = (HttpURLConnection) new URL("http://" + host + ":" + port + "/dvr/cmd").openConnection();
			c.setConnectTimeout(3000);
			c.setReadTimeout(10000);
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Authorization", "Basic "
					+ Base64.getEncoder().encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8)));
			c.setRequestProperty("Content-Type", "text/xml");
			c.getOutputStream().write(("<DVR Platform='Hi3520'>" + command + "</DVR>").getBytes(StandardCharsets.UTF_8));
			if (c.getResponseCode() != 200)
				return null;
			try (InputStream in = c.getInputStream())
			{
				return StandInDvr.children(StandInDvr.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8))).get(0);
			}
		}
		catch (Exception e)
		{
			return null;
		}
	}

	static boolean ok(Element answer)
	{
		return answer != null && "0".equals(answer.getAttribute("Return"));
	}

	Element send(String command)
	{
		return send(mHost, Integer.toString(mPort), mUser, mPass, command);
	}

	boolean login(String host, int port, String user, String pass, String protocol)
	{
		mHost = host;
		mPort = port;
		mUser = user;
		mPass = pass;
		Element r = send("<Login Protocol='" + protocol + "'/>");
		if (!ok(r))
			return false;
		mVersion = r.getAttribute("Version");
		mUuid = r.getAttribute("UUID");
		mHasZWave = "True".equals(r.getAttribute("ZWave"));
		mPush = "True".equals(r.getAttribute("Push"));
		mPermission = StandInDvr.num(r, "Permission");
		NodeList ch = r.getElementsByTagName("Channel");
		mChannels = new PeerChannel[ch.getLength()];
		for (int i = 0; i < mChannels.length; i++)
		{
			Element c = (Element) ch.item(i);
			PeerPTZ ptz = null;
			if ("True".equals(c.getAttribute("PTZ")))
			{
				ptz = new PeerPTZ();
				ShadowPeerPTZ s = Shadow.extract(ptz);
				s.mPeer = this;
				s.mChannel = i;
			}
			// An ONVIF camera has one PTZ, the peer's, and none per channel.
			if (protocol.equals("ONVIF"))
			{
				mCameraPTZ = i == 0 ? ptz : mCameraPTZ;
				ptz = null;
			}
			mChannels[i] = new PeerChannel(c.getAttribute("Name"), new PeerVideo(ptz));
		}
		mRelays = new PeerRelay[StandInDvr.num(r, "Relays")];
		for (int i = 0; i < mRelays.length; i++)
		{
			mRelays[i] = new PeerRelay();
			ShadowPeerRelay s = Shadow.extract(mRelays[i]);
			s.mPeer = this;
			s.mIndex = i;
		}
		mConnected = true;
		poll(StandInDvr.num(r, "Events"));
		return true;
	}

	void poll(final int since)
	{
		Thread t = new Thread("peer-events")
		{
			@Override
			public void run()
			{
				int next = since;
				while (mConnected)
				{
					Element r = send("<GetEvents Since='" + next + "'/>");
					if (r == null)
						break;
					next = StandInDvr.num(r, "Next");
					for (Element e : StandInDvr.children(r))
						deliver(e);
					try
					{
						Thread.sleep(100);
					}
					catch (InterruptedException e)
					{
						break;
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	void deliver(Element e)
	{
		int a = e.hasAttribute("Active") ? StandInDvr.num(e, "Active") : 0;
		int d = e.hasAttribute("Deactive") ? StandInDvr.num(e, "Deactive") : 0;
		try
		{
			if (e.getTagName().equals("VideoLoss") && mVideoLoss != null)
				mVideoLoss.onVideoLossChanged(mReal, new VideoLossChangedEventArgs(a, d));
			else if (e.getTagName().equals("Motion") && mMotion != null)
				mMotion.onVideoMotionChanged(mReal, new VideoMotionChangedEventArgs(a, d));
			else if (e.getTagName().equals("ZWave"))
				for (NativeBaseObject.ZWaveMessageOccurredListener l : mZWave)
					l.onZWaveMessageOccurred(mReal, new ZWaveMessageOccurredEventArgs(StandInDvr.num(e, "Scenario"),
							StandInDvr.num(e, "Node"), StandInDvr.num(e, "Alarm"), StandInDvr.num(e, "Switch"),
							StandInDvr.num(e, "Tamper"), StandInDvr.num(e, "Temperature")));
		}
		catch (RuntimeException x)
		{
			x.printStackTrace();
		}
	}

	@Implementation
	protected void nativeRelease()
	{
		mConnected = false;
	}

	@Implementation
	public boolean connectDVR(String host, int port, String user, String pass, String channel_id, boolean is_wait_completed)
	{
		return login(host, port, user, pass, "DVR");
	}

	@Implementation
	public boolean connectOnvif(String host, int port, String user, String pass, String channel_id, boolean is_wait_completed)
	{
		return login(host, port, user, pass, "ONVIF");
	}

	@Implementation
	protected void addVideoLossChangedListener(NativeBaseObject.VideoLossChangedListener l)
	{
		mVideoLoss = l;
	}

	@Implementation
	protected void addVideoMotionChangedListener(NativeBaseObject.VideoMotionChangedListener l)
	{
		mMotion = l;
	}

	@Implementation
	protected void addZWaveMessageOccurredListener(NativeBaseObject.ZWaveMessageOccurredListener l)
	{
		if (l != null && !mZWave.contains(l))
			mZWave.add(l);
	}

	@Implementation
	protected void removeZWaveMessageOccurredListener(NativeBaseObject.ZWaveMessageOccurredListener l)
	{
		mZWave.remove(l);
	}

	@Implementation
	public PeerChannel[] getChannels()
	{
		return mChannels;
	}

	@Implementation
	public String getVersion()
	{
		return mVersion;
	}

	@Implementation
	public String getDeviceUUID()
	{
		return mUuid;
	}

	/** Permission 0 is switching relays. */
	@Implementation
	public boolean hasPermission(int permission)
	{
		return mConnected && (mPermission >> permission & 1) != 0;
	}

	@Implementation
	public boolean isSupportedZWave()
	{
		return mConnected && mHasZWave;
	}

	@Implementation
	public boolean isSupportedPushNotification()
	{
		return mConnected && mPush;
	}

	@Implementation
	public boolean registerPushNotification(String token, String app_name)
	{
		return ok(send("<RegisterPush Token=" + StandInDvr.q(token) + " Name=" + StandInDvr.q(app_name) + "/>"));
	}

	@Implementation
	public boolean unregisterPushNotification(String token)
	{
		return ok(send("<UnregisterPush Token=" + StandInDvr.q(token) + "/>"));
	}

	@Implementation
	public boolean isPushNotificationRegistered(String token)
	{
		Element r = send("<QueryPush Token=" + StandInDvr.q(token) + "/>");
		return ok(r) && "True".equals(r.getAttribute("Registered"));
	}

	@Implementation
	public PeerPTZ getPTZ()
	{
		return mCameraPTZ;
	}

	@Implementation
	public PeerRelay[] getRelays()
	{
		return mRelays;
	}

	boolean open(PeerStream stream, String command)
	{
		Element r = send(command);
		if (!ok(r))
			return false;
		ShadowPeerStream s = Shadow.extract(stream);
		s.mPeer = this;
		s.mId = StandInDvr.num(r, "Stream");
		return true;
	}

	@Implementation
	public boolean createLiveStream(PeerStream peerStream)
	{
		return open(peerStream, "<OpenStream/>");
	}

	@Implementation
	public boolean createRecordedStream(DateTime begin_datetime, PeerStream result_stream)
	{
		return open(result_stream, "<OpenStream Begin='" + begin_datetime.getSeconds() + "'/>");
	}

	@Implementation
	public void twowayInit(String localIP, int remotePort, String user, String passwd)
	{
		mTalk = new String[] {localIP, Integer.toString(remotePort), user, passwd};
	}

	@Implementation
	public boolean twowayBegin()
	{
		return ok(send(mTalk[0], mTalk[1], mTalk[2], mTalk[3], "<TalkBegin/>"));
	}

	@Implementation
	public void twowayEnd()
	{
		send(mTalk[0], mTalk[1], mTalk[2], mTalk[3], "<TalkEnd/>");
	}

	@Implementation
	public boolean twowaySendbuffer(byte[] buffer, int length)
	{
		String data = Base64.getEncoder().encodeToString(java.util.Arrays.copyOf(buffer, length));
		return ok(send(mTalk[0], mTalk[1], mTalk[2], mTalk[3], "<Talk Data='" + data + "'/>"));
	}

	@Implementation
	public void ADPCMEncoderInit(int channel_count, int sample_rate, int samples_per_block)
	{
		mIndex = 0;
	}

	/**
	 * IMA ADPCM, one block: a 4-byte header (first sample, little-endian; step index; 0), then a
	 * nibble per sample, low nibble first. size is in bytes of 16-bit PCM (640 -> 320 samples -> 164 bytes).
	 */
	@Implementation
	public void ADPCMEncoderProcess(short[] pcm, int size, byte[] adpcm, int adpcm_frames)
	{
		int n = Math.min(Math.min(size / 2, pcm.length), 2 * (Math.min(adpcm_frames, adpcm.length) - 4));
		int predicted = pcm[0];
		adpcm[0] = (byte) predicted;
		adpcm[1] = (byte) (predicted >> 8);
		adpcm[2] = (byte) mIndex;
		adpcm[3] = 0;
		for (int i = 0; i < n; i++)
		{
			int step = STEPS[mIndex], diff = pcm[i] - predicted, nibble = diff < 0 ? 8 : 0;
			diff = Math.abs(diff);
			int delta = step >> 3;
			for (int bit = 4; bit > 0; bit >>= 1, step >>= 1)
				if (diff >= step)
				{
					nibble |= bit;
					diff -= step;
					delta += step;
				}
			predicted = Math.max(-32768, Math.min(32767, predicted + ((nibble & 8) != 0 ? -delta : delta)));
			mIndex = Math.max(0, Math.min(88, mIndex + INDEX_STEPS[nibble & 7]));
			adpcm[4 + i / 2] = (byte) (i % 2 == 0 ? nibble : adpcm[4 + i / 2] & 0x0F | nibble << 4);
		}
	}
}
