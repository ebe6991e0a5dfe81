/*
 * Builds the backup tab from a directory listing: the file names are collected, sorted and shown
 * through a plain ArrayAdapter, with an empty-state view when there are none.
 */
package remote.iWatchDVR;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The backup tab: lists the files in the app's backup folder, getExternalFilesDir("Backup").
 */
public class BackupFilesPage extends Fragment
{
	public static final String TAG = "__BackupFilesPage__";

	public static final String BACKUP_DIR = "Backup";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.page_backup, container, false);
		// Null when external storage is unavailable; the list then stays empty.
		File dir = getActivity().getExternalFilesDir(BACKUP_DIR);
		// listFiles gives null for a missing folder or a read error, treated the same as no files.
		File[] files = (dir != null) ? dir.listFiles() : null;
		ArrayList<String> names = new ArrayList<String>();
		if (files != null)
			for (File file : files)
				names.add(file.getName());
		// Natural String order, so it is case-sensitive: "Zeta" sorts before "alpha".
		Collections.sort(names);

		ListView list = (ListView) v.findViewById(R.id.list_backup);
		// The ListView shows this view instead whenever the adapter has no rows.
		list.setEmptyView(v.findViewById(R.id.text_backupEmpty));
		list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
		return v;
	}
}
