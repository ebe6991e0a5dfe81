// Stand-in for Google Play services' DriveFolder (com.google.android.gms.drive): lists and creates
// files of the stand-in server's folder.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Properties;
import java.util.UUID;

public class DriveFolder
{
	public static class DriveFileResult implements Result
	{
		private final Status m_status;
		private final DriveFile m_file;

		DriveFileResult(Status status, DriveFile file)
		{
			m_status = status;
			m_file = file;
		}

		public Status getStatus()
		{
			return m_status;
		}

		public DriveFile getDriveFile()
		{
			return m_file;
		}
	}

	private final DriveId m_id;

	DriveFolder(DriveId id)
	{
		m_id = id;
	}

	public DriveId getDriveId()
	{
		return m_id;
	}

	/**
	 * Reads the .meta files of a local folder instead of querying Drive, and one unreadable file
	 * fails the whole result with a null buffer.
	 */
	public PendingResult<DriveApi.MetadataBufferResult> listChildren(GoogleApiClient client)
	{
		ArrayList<Metadata> list = new ArrayList<Metadata>();
		Status status = new Status(0);
		for (File f : DriveApi.folderOf(client).listFiles()) {
			String name = f.getName();
			if (!name.endsWith(".meta"))
				continue;
			Properties p = new Properties();
			try (InputStream in = new FileInputStream(f)) {
				p.load(in);
				list.add(new Metadata(new DriveId(name.substring(0, name.length() - 5)), p));
			} catch (IOException e) {
				status = new Status(DriveApi.INTERNAL_ERROR);
			}
		}
		return new PendingResult<DriveApi.MetadataBufferResult>(new DriveApi.MetadataBufferResult(status, status.isSuccess() ? new MetadataBuffer(list) : null));
	}

	/**
	 * Writes the contents and a .meta file into a local folder, whereas Play services uploads the
	 * new file to Drive.
	 */
	public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet, DriveContents contents)
	{
		DriveId id = new DriveId(UUID.randomUUID().toString());
		File dir = DriveApi.folderOf(client);
		Properties p = new Properties();
		p.putAll(changeSet.m_props);
		p.setProperty("created", Long.toString(System.currentTimeMillis()));
		p.setProperty("trashed", "false");
		try (OutputStream out = new FileOutputStream(new File(dir, id.m_sResource + ".meta"))) {
			Files.write(new File(dir, id.m_sResource).toPath(), contents.m_out.toByteArray());
			p.store(out, null);
			return new PendingResult<DriveFileResult>(new DriveFileResult(new Status(0), new DriveFile(id)));
		} catch (IOException e) {
			return new PendingResult<DriveFileResult>(new DriveFileResult(new Status(DriveApi.INTERNAL_ERROR), null));
		}
	}
}
