// Stand-in for Google Play services' DriveContents (com.google.android.gms.drive): the bytes read at
// open, and what is written, saved to the file by commit (or by DriveFolder.createFile when new).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

public class DriveContents
{
	final File m_file;
	byte[] m_data = new byte[0];
	final ByteArrayOutputStream m_out = new ByteArrayOutputStream();

	DriveContents(File file)
	{
		m_file = file;
	}

	public InputStream getInputStream()
	{
		return new ByteArrayInputStream(m_data);
	}

	public OutputStream getOutputStream()
	{
		return m_out;
	}

	public PendingResult<Status> commit(GoogleApiClient client, MetadataChangeSet changeSet)
	{
		try {
			// The change set is ignored. The real commit also applies its metadata changes.
			Files.write(m_file.toPath(), m_out.toByteArray());
			return new PendingResult<Status>(new Status(0));
		} catch (IOException e) {
			return new PendingResult<Status>(new Status(DriveApi.INTERNAL_ERROR));
		}
	}
}
