// Stand-in for the TUTK P2P tunnel library's session info (com.tutk.IOTC.sP2PTunnelSessionInfo).
package com.tutk.IOTC;

public class sP2PTunnelSessionInfo
{
	private final int m_nSID;
	private final int m_nRemotePort;

	sP2PTunnelSessionInfo(int sid, int remotePort)
	{
		m_nSID = sid;
		m_nRemotePort = remotePort;
	}

	public int getSID()
	{
		return m_nSID;
	}

	public int getRemotePort()
	{
		return m_nRemotePort;
	}
}
