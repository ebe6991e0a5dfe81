// Stand-in for Google Play services' MetadataBuffer (com.google.android.gms.drive).
package com.google.android.gms.drive;

import java.util.ArrayList;

public class MetadataBuffer
{
	private final ArrayList<Metadata> m_list;

	MetadataBuffer(ArrayList<Metadata> list)
	{
		m_list = list;
	}

	public int getCount()
	{
		return m_list.size();
	}

	public Metadata get(int i)
	{
		return m_list.get(i);
	}

	public void close()
	{
		m_list.clear();
	}
}
