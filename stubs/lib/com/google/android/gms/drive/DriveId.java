// Stand-in for Google Play services' DriveId (com.google.android.gms.drive): names a file of the stand-in server.
package com.google.android.gms.drive;

public class DriveId
{
	final String m_sResource;

	DriveId(String resource)
	{
		m_sResource = resource;
	}

	@Override
	public String toString()
	{
		return "DriveId:" + m_sResource;
	}
}
