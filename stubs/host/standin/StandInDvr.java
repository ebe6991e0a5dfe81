// Stands in for the DVR device (the recorder on the network): a small HTTP server on 127.0.0.1
// answering POST /dvr/cmd with Basic auth, both the project's own XML requests (Z-Wave files and
// commands, record list) and the simple XML peer protocol the peersdk-jni shadows speak.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Settings are public fields set before connecting; what the device was told is public for tests.
 * Frames are solid colours (colourOf); audio is a tone per channel; events queue until polled.
 */
public class StandInDvr implements HttpHandler
{
	/** One Z-Wave peripheral; sensors have sw == -1, switched devices alarm == -1. */
	public static class Peripheral
	{
		public int id, node, energy = 100, connection = 1, alarm, sw, tamper = 0, temperature = 256;
		public String generic, specific, alias;
		public boolean manual = true;

		public Peripheral(String alias, String generic, String specific, int alarm, int sw)
		{
			this.alias = alias;
			this.generic = generic;
			this.specific = specific;
			this.alarm = alarm;
			this.sw = sw;
		}
	}

	public List<String> channelNames = new ArrayList<String>();
	public Set<Integer> ptzChannels = new HashSet<Integer>(Arrays.asList(0));
	public String user = "admin", password = "1234";
	public boolean onvif = false;
	public String version = "2.4.1", uuid = UUID.randomUUID().toString();
	public boolean zwave = true, push = true, relayPermission = true;
	public boolean[] relays = new boolean[1];
	public List<long[]> recordings = new CopyOnWriteArrayList<long[]>();
	public List<Peripheral> peripherals = new CopyOnWriteArrayList<Peripheral>();
	/** Peripherals whose button is pressed: the next Add/RemovePeripheral includes/excludes one. */
	public List<Peripheral> nearby = new CopyOnWriteArrayList<Peripheral>();
	public boolean schedule = false, scheduleRecord = false;
	public int schemeId = 1, scenarioMode = 0;

	public volatile int videoMask, audioMask, activeStream;
	public List<String> ptzMoves = new CopyOnWriteArrayList<String>();
	public Set<String> pushTokens = new CopyOnWriteArraySet<String>();
	public ByteArrayOutputStream talk = new ByteArrayOutputStream();
	public List<Integer> talkBlockSizes = new CopyOnWriteArrayList<Integer>();
	public List<String> commands = new CopyOnWriteArrayList<String>();

	static final int[] PALETTE = {0xFFC0392B, 0xFF27AE60, 0xFF2980B9, 0xFFF39C12, 0xFF8E44AD, 0xFF16A085,
			0xFFD35400, 0xFF34495E, 0xFFE84393, 0xFF00B894, 0xFF6C5CE7, 0xFFFDCB6E, 0xFFE17055, 0xFF0984E3,
			0xFFB2BEC3, 0xFF55EFC4};
	static final Set<String> POLLS = new HashSet<String>(Arrays.asList("GetEvents", "GetFrames", "Talk"));

	final List<String> mEvents = new ArrayList<String>();
	final Map<Integer, long[]> mStreams = new HashMap<Integer, long[]>(); // video, audio, active, begin, started
	int mLost, mNextStream;
	boolean mTalking;
	HttpServer mServer;
	ExecutorService mPool;

	public StandInDvr()
	{
		for (int i = 1; i <= 16; i++)
			channelNames.add(String.format("CH%02d", i));
		include(new Peripheral("Door", "GENERIC_TYPE_SENSOR_NOTIFICATION", "SPECIFIC_TYPE_NOTIFICATION_SENSOR", 0, -1));
		include(new Peripheral("Lamp", "GENERIC_TYPE_SWITCH_BINARY", "SPECIFIC_TYPE_POWER_SWITCH_BINARY", -1, 0));
	}

	public static StandInDvr start()
	{
		StandInDvr d = new StandInDvr();
		try
		{
			d.mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("dvr.port", 0)), 0);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		d.mPool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in-dvr");
			t.setDaemon(true);
			return t;
		});
		d.mServer.createContext("/dvr/cmd", d);
		d.mServer.setExecutor(d.mPool);
		d.mServer.start();
		return d;
	}

	public int getPort()
	{
		return mServer.getAddress().getPort();
	}

	public void stop()
	{
		mServer.stop(0);
		mPool.shutdownNow();
	}

	/** ARGB colour of the frames of a channel. */
	public int colourOf(int channel)
	{
		int c = PALETTE[channel % PALETTE.length];
		return channel < PALETTE.length ? c : 0xFF000000 | (c & 0xFEFEFE) >> 1;
	}

	public synchronized void raiseVideoLoss(int active, int deactive)
	{
		mLost = (mLost | active) & ~deactive;
		mEvents.add("<VideoLoss Active='" + active + "' Deactive='" + deactive + "'/>");
	}

	public synchronized void raiseMotion(int active, int deactive)
	{
		mEvents.add("<Motion Active='" + active + "' Deactive='" + deactive + "'/>");
	}

	/** A peripheral reports: its values that are not -1 change, and the message is queued. */
	public synchronized void raiseZWave(int scenario, int node, int alarm, int sw, int tamper, int temperature)
	{
		Peripheral p = byNode(node);
		if (p != null)
		{
			p.alarm = alarm != -1 ? alarm : p.alarm;
			p.sw = sw != -1 ? sw : p.sw;
			p.tamper = tamper != -1 ? tamper : p.tamper;
			p.temperature = temperature != -1 ? temperature : p.temperature;
		}
		mEvents.add("<ZWave Scenario='" + scenario + "' Node='" + node + "' Alarm='" + alarm + "' Switch='" + sw
				+ "' Tamper='" + tamper + "' Temperature='" + temperature + "'/>");
	}

	@Override
	public void handle(HttpExchange ex) throws IOException
	{
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		byte[] out = new byte[0];
		int code = 200;
		try
		{
			if (!authorised(ex.getRequestHeaders().getFirst("Authorization")))
			{
				code = 401;
				ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"DVR\"");
			}
			else
				out = answer(body).getBytes(StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			code = 400;
		}
		ex.getResponseHeaders().add("Content-Type", "text/xml");
		ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
		try (OutputStream os = ex.getResponseBody())
		{
			os.write(out);
		}
	}

	boolean authorised(String header)
	{
		if (header == null || !header.startsWith("Basic "))
			return false;
		String[] up = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
		return up.length == 2 && up[0].equalsIgnoreCase(user) && up[1].equals(password);
	}

	static Element parse(String xml) throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.trim().getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}

	static List<Element> children(Element e)
	{
		List<Element> list = new ArrayList<Element>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				list.add((Element) n);
		return list;
	}

	static int num(Element e, String name)
	{
		return Integer.parseInt(e.getAttribute(name).trim());
	}

	static String q(Object value)
	{
		return "'" + String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;") + "'";
	}

	static String tf(boolean b)
	{
		return b ? "'True'" : "'False'";
	}

	synchronized String answer(String body) throws Exception
	{
		StringBuilder out = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>\n<DVR Platform='Hi3520'>");
		for (Element c : children(parse(body)))
		{
			if (!POLLS.contains(c.getTagName()))
				commands.add(body);
			out.append(run(c));
		}
		return out.append("</DVR>\n").toString();
	}

	String resp(Element c, boolean ok, String more)
	{
		return "<" + c.getTagName() + "Response Return='" + (ok ? 0 : 1) + "'" + more + "/>";
	}

	String run(Element c) throws Exception
	{
		String n = c.getTagName();
		long now = System.currentTimeMillis();
		switch (n)
		{
		case "GetConfiguration":
			String file = c.getAttribute("File"), conf = config(file);
			return conf == null ? resp(c, false, "") : "<GetConfigurationResponse File=" + q(file)
					+ " Return='0'><![CDATA[<?xml version='1.0' encoding='UTF-8'?>\n<DVR Platform='Hi3520'>" + conf
					+ "</DVR>]]></GetConfigurationResponse>";
		case "SetConfiguration":
			return resp(c, configure(c.getAttribute("File"), parse(c.getTextContent())), "");
		case "ManualNodeAction":
		{
			Peripheral p = byNode(num(c, "NodeID"));
			if (p != null && p.sw != -1)
				p.sw = num(c, "Action");
			else if (p != null)
				p.alarm = num(c, "Action");
			return resp(c, p != null, "");
		}
		case "AddPeripheral":
			for (Peripheral p : nearby)
				if (!peripherals.contains(p))
				{
					nearby.remove(p);
					include(p);
					return resp(c, true, " NodeID='" + p.node + "'");
				}
			return resp(c, false, "");
		case "RemovePeripheral":
			for (Peripheral p : nearby)
				if (peripherals.remove(p))
				{
					nearby.remove(p);
					return resp(c, true, " NodeID='" + p.node + "'");
				}
			return resp(c, false, "");
		case "ForceRemovePeripheral":
			return resp(c, peripherals.remove(byNode(num(c, "NodeID"))), "");
		case "PeripheralTest":
			return resp(c, byNode(num(c, "NodeID")) != null, "");
		case "DisableAlarmModeDev":
			for (Peripheral p : peripherals)
				p.alarm = p.alarm > 0 ? 0 : p.alarm;
			return resp(c, true, "");
		case "GetZWaveCurrentMode":
			return "<GetZWaveCurrentModeResponse Return='0'><Config SchemeID='" + (schedule ? schemeId : 0)
					+ "'/><Config ScenarioType='" + scenarioMode + "'/></GetZWaveCurrentModeResponse>";
		case "GetRecordList":
		{
			StringBuilder items = new StringBuilder();
			for (long[] r : recordings)
				if (r[0] <= Long.parseLong(c.getAttribute("End")) && r[1] >= Long.parseLong(c.getAttribute("Begin")))
					items.append("<Item Begin='" + r[0] + "' End='" + r[1] + "'/>");
			return "<GetRecordListResponse Return='0'>" + items + "</GetRecordListResponse>";
		}
		case "Login":
		{
			if (!("ONVIF".equals(c.getAttribute("Protocol")) == onvif))
				return "<LoginResponse Return='2'/>";
			StringBuilder s = new StringBuilder("<LoginResponse Return='0' Version=" + q(version) + " UUID=" + q(uuid)
					+ " ZWave=" + tf(zwave) + " Push=" + tf(push) + " Permission='" + (relayPermission ? 1 : 0)
					+ "' Relays='" + relays.length + "' Events='" + mEvents.size() + "'>");
			for (int i = 0; i < channelNames.size(); i++)
				s.append("<Channel Name=" + q(channelNames.get(i)) + " PTZ=" + tf(ptzChannels.contains(i)) + "/>");
			return s.append("</LoginResponse>").toString();
		}
		case "PTZ":
		{
			int ch = num(c, "Channel");
			String action = c.getAttribute("Action");
			boolean ok = ptzChannels.contains(ch) && ch < channelNames.size();
			if (ok && action.length() > 0)
				ptzMoves.add(action.equals("move") ? "move " + c.getAttribute("X") + " " + c.getAttribute("Y") : action);
			return resp(c, ok, "");
		}
		case "Relay":
		{
			int i = num(c, "Index");
			boolean set = c.hasAttribute("Status"), ok = i < relays.length && (!set || relayPermission);
			if (ok && set)
				relays[i] = "True".equals(c.getAttribute("Status"));
			return resp(c, ok, ok ? " Status=" + tf(relays[i]) : "");
		}
		case "RegisterPush":
			if (push)
				pushTokens.add(c.getAttribute("Token"));
			return resp(c, push, "");
		case "UnregisterPush":
			return resp(c, push && pushTokens.remove(c.getAttribute("Token")), "");
		case "QueryPush":
			return resp(c, push, " Registered=" + tf(pushTokens.contains(c.getAttribute("Token"))));
		case "OpenStream":
		{
			long begin = c.hasAttribute("Begin") ? Long.parseLong(c.getAttribute("Begin")) : -1;
			boolean ok = begin < 0;
			for (long[] r : recordings)
				ok |= r[1] > begin;
			if (ok)
				mStreams.put(++mNextStream, new long[] {0, 0, 0, begin, 0});
			return resp(c, ok, ok ? " Stream='" + mNextStream + "'" : "");
		}
		case "GetFrames":
			return frames(c, mStreams.get(num(c, "Stream")), now);
		case "TalkBegin":
		case "TalkEnd":
			mTalking = n.equals("TalkBegin");
			return resp(c, true, "");
		case "Talk":
			if (mTalking)
			{
				byte[] data = Base64.getDecoder().decode(c.getAttribute("Data"));
				talk.write(data);
				talkBlockSizes.add(data.length);
			}
			return resp(c, mTalking, "");
		case "GetEvents":
		{
			StringBuilder s = new StringBuilder("<GetEventsResponse Return='0' Next='" + mEvents.size() + "'>");
			for (String e : mEvents.subList(Math.min(num(c, "Since"), mEvents.size()), mEvents.size()))
				s.append(e);
			return s.append("</GetEventsResponse>").toString();
		}
		default:
			long[] s = c.hasAttribute("Stream") ? mStreams.get(num(c, "Stream")) : null;
			if (s == null)
				return resp(c, false, "");
			if (n.equals("SetChannelMask"))
			{
				s[0] = videoMask = num(c, "Video");
				s[1] = audioMask = num(c, "Audio");
			}
			else if (n.equals("SetActive"))
				s[2] = activeStream = num(c, "Active");
			else if (n.equals("StartStream"))
				s[4] = now;
			else if (n.equals("CloseStream"))
				mStreams.remove(num(c, "Stream"));
			return resp(c, true, "");
		}
	}

	/** What a running stream shows now: live channels without video loss, or the recording at its play time. */
	String frames(Element c, long[] s, long now)
	{
		if (s == null || s[4] == 0)
			return resp(c, false, "");
		long time = s[3] < 0 ? now / 1000 : s[3] + (now - s[4]) / 1000;
		boolean shown = s[3] < 0;
		for (long[] r : recordings)
			shown |= r[0] <= time && time <= r[1];
		StringBuilder out = new StringBuilder("<GetFramesResponse Return='0' Time='" + time + "' Width='"
				+ (s[2] == 0 ? 352 : 176) + "' Height='" + (s[2] == 0 ? 240 : 120) + "'>");
		for (int ch = 0; shown && ch < channelNames.size(); ch++)
		{
			if ((s[0] >> ch & 1) != 0 && (s[3] >= 0 || (mLost >> ch & 1) == 0))
				out.append("<Video Channel='" + ch + "' Colour='" + colourOf(ch) + "'/>");
			if ((s[1] >> ch & 1) != 0)
				out.append("<Audio Channel='" + ch + "' Data='" + Base64.getEncoder().encodeToString(tone(ch)) + "'/>");
		}
		return out.append("</GetFramesResponse>").toString();
	}

	/** 100 ms of 8 kHz 16-bit little-endian PCM, a tone of its own per channel. */
	static byte[] tone(int ch)
	{
		byte[] pcm = new byte[1600];
		for (int i = 0; i < 800; i++)
		{
			int v = (int) (8000 * Math.sin(2 * Math.PI * (400 + 100 * ch) * i / 8000));
			pcm[2 * i] = (byte) v;
			pcm[2 * i + 1] = (byte) (v >> 8);
		}
		return pcm;
	}

	Peripheral byNode(int node)
	{
		for (Peripheral p : peripherals)
			if (p.node == node)
				return p;
		return null;
	}

	void include(Peripheral p)
	{
		int id = -1, node = 1;
		for (Peripheral o : peripherals)
		{
			id = Math.max(id, o.id);
			node = Math.max(node, o.node);
		}
		p.id = id + 1;
		p.node = node + 1;
		peripherals.add(p);
	}

	String config(String file)
	{
		StringBuilder s = new StringBuilder();
		if (file.equals("peripherals.xml"))
		{
			for (Peripheral p : peripherals)
				s.append("<Device ID='" + p.id + "' NodeID='" + p.node + "' Alias=" + q(p.alias) + " GenericType="
						+ q(p.generic) + " SpecificType=" + q(p.specific) + " Energy='" + p.energy + "' Connection='"
						+ p.connection + "' Alarm='" + p.alarm + "' Switch='" + p.sw + "' Tamper='" + p.tamper
						+ "' Temperature='" + p.temperature + "'/>");
			return "<Peripherals>" + s + "</Peripherals>";
		}
		if (file.equals("actiongroup.xml"))
		{
			StringBuilder auto = new StringBuilder();
			for (Peripheral p : peripherals)
				if (p.sw != -1)
				{
					s.append("<Node ID='" + p.id + "' NodeID='" + p.node + "' Enable=" + tf(p.manual) + " Status='" + p.sw + "'/>");
					if (!p.manual)
						auto.append("<Node ID='" + p.id + "' NodeID='" + p.node + "'/>");
				}
			return "<Groups><Manual>" + s + "</Manual><Auto>" + auto + "</Auto></Groups>";
		}
		if (file.equals("system.xml"))
			return "<System><Schedule Record=" + tf(scheduleRecord) + " Enable=" + tf(schedule) + "/></System>";
		if (file.equals("schemes.xml"))
			return "<Schemes><Scheme ID='" + schemeId + "' ScenarioMode='" + scenarioMode + "'/></Schemes>";
		return null;
	}

	boolean configure(String file, Element dvr)
	{
		boolean ok = config(file) != null;
		String tag = file.equals("peripherals.xml") ? "Device" : file.equals("actiongroup.xml") ? "Node"
				: file.equals("system.xml") ? "Schedule" : "Scheme";
		NodeList list = dvr.getElementsByTagName(tag);
		for (int k = 0; ok && k < list.getLength(); k++)
		{
			Element i = (Element) list.item(k);
			Peripheral p = i.hasAttribute("NodeID") ? byNode(num(i, "NodeID")) : null;
			if (tag.equals("Schedule"))
			{
				schedule = "True".equals(i.getAttribute("Enable"));
				scheduleRecord = "True".equals(i.getAttribute("Record"));
			}
			else if (tag.equals("Scheme"))
			{
				schemeId = num(i, "ID") != 0 ? num(i, "ID") : schemeId;
				scenarioMode = num(i, "ScenarioMode");
			}
			else if (p == null)
				ok = false;
			else if (tag.equals("Node"))
				p.manual = ((Element) i.getParentNode()).getTagName().equals("Manual") && "True".equals(i.getAttribute("Enable"));
			else
			{
				p.alias = i.getAttribute("Alias");
				p.generic = i.getAttribute("GenericType");
				p.specific = i.getAttribute("SpecificType");
				p.energy = num(i, "Energy");
				p.connection = num(i, "Connection");
			}
		}
		return ok;
	}
}
