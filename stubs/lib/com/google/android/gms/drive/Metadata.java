// Stand-in for Google Play services' Metadata (com.google.android.gms.drive): a stand-in server file's properties.
package com.google.android.gms.drive;

import java.util.Date;
import java.util.Properties;

public class Metadata
{
	private final DriveId m_id;
	private final Properties m_props;

	Metadata(DriveId id, Properties props)
	{
		m_id = id;
		m_props = props;
	}

	public DriveId getDriveId()
	{
		return m_id;
	}

	public String getTitle()
	{
		return m_props.getProperty("title", "");
	}

	/**
	 * Always true here, even after close(), whereas in Play services it turns false once the
	 * buffer is released.
	 */
	public boolean isDataValid()
	{
		return true;
	}

	public boolean isTrashed()
	{
		return Boolean.parseBoolean(m_props.getProperty("trashed"));
	}

	public Date getCreatedDate()
	{
		return new Date(Long.parseLong(m_props.getProperty("created", "0")));
	}
}
