// Stand-in for Google Play services' DriveApi (com.google.android.gms.drive). The Drive server is a
// plain stand-in: one root folder kept in files/gdrive of the app; each file is <id> (its bytes)
// beside <id>.meta (title, mimeType, created, trashed).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;

public class DriveApi
{
	static final int INTERNAL_ERROR = 8;

	public static class DriveContentsResult implements Result
	{
		private final Status m_status;
		private final DriveContents m_contents;

		DriveContentsResult(Status status, DriveContents contents)
		{
			m_status = status;
			m_contents = contents;
		}

		public Status getStatus()
		{
			return m_status;
		}

		public DriveContents getDriveContents()
		{
			return m_contents;
		}
	}

	public static class MetadataBufferResult implements Result
	{
		private final Status m_status;
		private final MetadataBuffer m_buffer;

		MetadataBufferResult(Status status, MetadataBuffer buffer)
		{
			m_status = status;
			m_buffer = buffer;
		}

		public Status getStatus()
		{
			return m_status;
		}

		public MetadataBuffer getMetadataBuffer()
		{
			return m_buffer;
		}
	}

	static File folderOf(GoogleApiClient client)
	{
		File dir = new File(client.m_context.getFilesDir(), "gdrive");
		dir.mkdirs();
		return dir;
	}

	public DriveFolder getRootFolder(GoogleApiClient client)
	{
		// Ignores the client and returns a fixed "root" id; Play services gets the root folder
		// through the connected client.
		return new DriveFolder(new DriveId("root"));
	}

	public DriveFolder getFolder(GoogleApiClient client, DriveId id)
	{
		return new DriveFolder(id);
	}

	public DriveFile getFile(GoogleApiClient client, DriveId id)
	{
		return new DriveFile(id);
	}

	public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client)
	{
		// Always succeeds, with contents made from null, unlike Play services, where this request
		// can fail.
		return new PendingResult<DriveContentsResult>(new DriveContentsResult(new Status(0), new DriveContents(null)));
	}
}
