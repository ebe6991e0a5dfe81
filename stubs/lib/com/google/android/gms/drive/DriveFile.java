// Stand-in for Google Play services' DriveFile (com.google.android.gms.drive): opens a file of the stand-in server.
package com.google.android.gms.drive;

import android.os.ParcelFileDescriptor;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class DriveFile
{
	public static final int MODE_READ_ONLY = ParcelFileDescriptor.MODE_READ_ONLY;
	public static final int MODE_WRITE_ONLY = ParcelFileDescriptor.MODE_WRITE_ONLY;

	public interface DownloadProgressListener
	{
	}

	private final DriveId m_id;

	DriveFile(DriveId id)
	{
		m_id = id;
	}

	public DriveId getDriveId()
	{
		return m_id;
	}

	/**
	 * Reads the whole file at once from a local folder and ignores the listener, whereas Play
	 * services downloads it from Drive and reports download progress through the listener.
	 */
	public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode, DownloadProgressListener listener)
	{
		DriveContents contents = new DriveContents(new File(DriveApi.folderOf(client), m_id.m_sResource));
		try {
			if (mode == MODE_READ_ONLY)
				contents.m_data = Files.readAllBytes(contents.m_file.toPath());
			else if (!contents.m_file.exists())
				throw new IOException("no such file");
			return new PendingResult<DriveApi.DriveContentsResult>(new DriveApi.DriveContentsResult(new Status(0), contents));
		} catch (IOException e) {
			return new PendingResult<DriveApi.DriveContentsResult>(new DriveApi.DriveContentsResult(new Status(DriveApi.INTERNAL_ERROR), null));
		}
	}
}
