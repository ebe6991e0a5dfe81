// Stand-in for the TUTK P2P tunnel agent library (com.tutk.IOTC.P2PTunnelAPIs). A device UID is
// found through the system property p2p.uid.<UID> (its address, e.g. 127.0.0.1); an unknown UID is
// refused. PortMapping forwards connections on the local port to the device's port over TCP.
package com.tutk.IOTC;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class P2PTunnelAPIs
{
	public static final String TAG = "__P2PTunnelAPIs__";
	public static final int TUNNEL_ER_UID_UNLICENSE = -30000;
	public static final int TUNNEL_ER_NOT_INITIALIZED = -30001;
	public static final int TUNNEL_ER_INVALID_SID = -30002;
	public static final int TUNNEL_ER_BIND_LOCAL_SERVICE = -30003;

	public interface IP2PTunnelCallback
	{
		void onTunnelStatusChanged(int nErrCode, int nSID);

		void onTunnelSessionInfoChanged(sP2PTunnelSessionInfo object);
	}

	private final IP2PTunnelCallback m_callback;
	private boolean m_bInit = false;
	private final List<String> m_sessions = new ArrayList<String>();	// SID -> device address (null once disconnected)
	private final List<ServerSocket> m_mappings = new ArrayList<ServerSocket>();	// index -> listening socket
	private final List<Closeable> m_open = Collections.synchronizedList(new ArrayList<Closeable>());

	public P2PTunnelAPIs(IP2PTunnelCallback callback)
	{
		m_callback = callback;
	}

	public int P2PTunnelAgentInitialize(int nMaxConnection)
	{
		m_bInit = true;
		return 0;
	}

	/**
	 * The auth data is ignored and pnErrFromDevice always stays 0 here, whereas the real agent
	 * passes the auth data to the device, which can reject it through pnErrFromDevice.
	 */
	public int P2PTunnelAgent_Connect(String sUID, byte[] baAuthData, int nAuthDataLength, int[] pnErrFromDevice)
	{
		pnErrFromDevice[0] = 0;
		if (!m_bInit)
			return TUNNEL_ER_NOT_INITIALIZED;
		String sAddress = System.getProperty("p2p.uid." + sUID);
		if (sAddress == null)
			return TUNNEL_ER_UID_UNLICENSE;
		m_sessions.add(sAddress);
		return m_sessions.size() - 1;
	}

	/**
	 * nBufSize is ignored and only the SID is checked, whereas the real call sets the session's
	 * buffer size.
	 */
	public int P2PTunnel_SetBufSize(int nSID, int nBufSize)
	{
		return session(nSID) == null ? TUNNEL_ER_INVALID_SID : 0;
	}

	/**
	 * The real library carries traffic through the P2P session, but here each accepted connection
	 * opens its own direct socket to the stored address, and a failed connect is reported as
	 * TUNNEL_ER_INVALID_SID through the callback.
	 */
	public int P2PTunnelAgent_PortMapping(final int nSID, int nLocalPort, final int nRemotePort)
	{
		final String sAddress = session(nSID);
		if (sAddress == null)
			return TUNNEL_ER_INVALID_SID;
		final ServerSocket server;
		try {
			server = new ServerSocket();
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), nLocalPort));
		} catch (IOException e) {
			Log.e(TAG, "bind " + nLocalPort + ": " + e);
			return TUNNEL_ER_BIND_LOCAL_SERVICE;
		}
		m_mappings.add(server);
		new Thread("P2PTunnel-" + nLocalPort)
		{
			public void run()
			{
				try {
					while (true) {
						Socket local = server.accept();
						Socket remote;
						try {
							remote = new Socket(sAddress, nRemotePort);
						} catch (IOException e) {
							local.close();
							m_callback.onTunnelStatusChanged(TUNNEL_ER_INVALID_SID, nSID);
							continue;
						}
						m_open.add(local);
						m_open.add(remote);
						copy(local, remote);
						copy(remote, local);
					}
				} catch (IOException e) {
					Log.i(TAG, "mapping stopped: " + e.getMessage());
				}
			}
		}.start();
		m_callback.onTunnelSessionInfoChanged(new sP2PTunnelSessionInfo(nSID, nRemotePort));
		return m_mappings.size() - 1;
	}

	public void P2PTunnelAgent_StopPortMapping(int nIndex)
	{
		if (nIndex >= 0 && nIndex < m_mappings.size())
			close(m_mappings.get(nIndex));
	}

	public int P2PTunnelAgent_Disconnect(int nSID)
	{
		if (session(nSID) == null)
			return TUNNEL_ER_INVALID_SID;
		m_sessions.set(nSID, null);
		return 0;
	}

	public int P2PTunnelAgentDeInitialize()
	{
		for (ServerSocket s : m_mappings)
			close(s);
		synchronized (m_open) {
			for (Closeable c : m_open)
				close(c);
		}
		m_bInit = false;
		return 0;
	}

	private String session(int nSID)
	{
		return nSID >= 0 && nSID < m_sessions.size() ? m_sessions.get(nSID) : null;
	}

	// Copies one direction until it ends, then closes both sockets.
	private void copy(final Socket from, final Socket to)
	{
		new Thread("P2PTunnel-copy")
		{
			public void run()
			{
				byte[] buf = new byte[8192];
				try {
					InputStream in = from.getInputStream();
					OutputStream out = to.getOutputStream();
					int n;
					while ((n = in.read(buf)) > 0) {
						out.write(buf, 0, n);
						out.flush();
					}
				} catch (IOException e) {
				}
				close(from);
				close(to);
				m_open.remove(from);
				m_open.remove(to);
			}
		}.start();
	}

	private static void close(Closeable c)
	{
		try {
			c.close();
		} catch (IOException e) {
		}
	}
}
