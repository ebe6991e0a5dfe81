/*
 * Carries six integer values of a Z-Wave message: scenario type, node ID, alarm, switch, tamper
 * and temperature. The constructor sets them and getters read them. The fields are protected and
 * not final, so subclasses or this package could still change them. nativeRelease does nothing.
 */
package remote.iWatchDVR.Native.PeerSDK.Peer.Event.Args;

import remote.iWatchDVR.Native.NativeObject;

public class ZWaveMessageOccurredEventArgs extends NativeObject
{
	public static final String TAG = "_ZWaveMessageEventArgs__";

	/**
	 * The values are stored exactly as given, with no range or validity checks.
	 */
	public ZWaveMessageOccurredEventArgs(int nScenarioType, int nNodeID, int nAlarm,
			int nSwitch, int nTamper, int nTemperature)
	{
		m_nScenarioType = nScenarioType;
		m_nNodeID = nNodeID;
		m_nAlarm = nAlarm;
		m_nSwitch = nSwitch;
		m_nTamper = nTamper;
		m_nTemperature = nTemperature;
	}

	@Override
	protected void nativeRelease()
	{
	}

	protected int m_nScenarioType;

	public int getScenarioType()
	{
		return m_nScenarioType;
	}

	protected int m_nNodeID;

	public int getNodeID()
	{
		return m_nNodeID;
	}

	protected int m_nAlarm;

	public int getAlarm()
	{
		return m_nAlarm;
	}

	protected int m_nSwitch;

	public int getSwitch()
	{
		return m_nSwitch;
	}

	protected int m_nTamper;

	public int getTamper()
	{
		return m_nTamper;
	}

	protected int m_nTemperature;

	public int getTemperature()
	{
		return m_nTemperature;
	}
}
