// Stand-in for Google Play services' MetadataChangeSet (com.google.android.gms.drive): properties for a new file.
package com.google.android.gms.drive;

import java.util.Properties;

public class MetadataChangeSet
{
	final Properties m_props;

	MetadataChangeSet(Properties props)
	{
		m_props = props;
	}

	public static class Builder
	{
		private final Properties m_props = new Properties();

		public Builder setTitle(String title)
		{
			m_props.setProperty("title", title);
			return this;
		}

		public Builder setMimeType(String mimeType)
		{
			m_props.setProperty("mimeType", mimeType);
			return this;
		}

		public Builder setStarred(boolean starred)
		{
			m_props.setProperty("starred", Boolean.toString(starred));
			return this;
		}

		public MetadataChangeSet build()
		{
			return new MetadataChangeSet(m_props);
		}
	}
}
