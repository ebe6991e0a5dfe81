/*
 * Fragment over the DVR provider: a cursor adapter shows each saved DVR's name and host. A dialog
 * adds a row through the content resolver and then swaps in a fresh cursor, and a tapped row is
 * copied into a result intent before the activity finishes.
 */
package remote.iWatchDVR;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

/**
 * The DVR tab: lists the saved DVRs, adds one, and hands a tapped row back to RemoteDVRActivity.
 */
public class LoginPage extends Fragment
{
	public static final String TAG = "__LoginPage__";

	/**
	 * The order matters: AddDVR pairs its five edit fields with entries 1 to 5 and skips _id, and
	 * "method" comes from the spinner.
	 */
	private static final String[] m_sKeys = { "_id", "name", "host", "port", "user", "password", "method" };

	public SimpleCursorAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Flag 0 leaves the adapter deaf to data changes, so AddDVR swaps in a fresh cursor
		// itself; the cursor must carry the _id column, which a null projection includes.
		mAdapter = new SimpleCursorAdapter(getActivity(), R.layout.login_item, QueryDVRList(),
				new String[] { "name", "host" }, new int[] { R.id.text_dvrName, R.id.text_dvrHost }, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.page_login, container, false);
		ListView list = (ListView) v.findViewById(R.id.list_dvr);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// getItem gives the adapter's cursor, already moved to the tapped row.
				Connect((Cursor) mAdapter.getItem(position));
			}
		});
		v.findViewById(R.id.button_addDVR).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				ShowAddDialog();
			}
		});
		return v;
	}

	private Cursor QueryDVRList()
	{
		return getActivity().getContentResolver().query(((RemoteDVRApplication) getActivity().getApplication()).getURI(),
				null, null, null, null);
	}

	/**
	 * Every field goes back as a String extra; RemoteDVRActivity connects in onActivityResult.
	 */
	private void Connect(Cursor c)
	{
		Intent data = new Intent();
		for (String sKey : m_sKeys)
			data.putExtra(sKey, c.getString(c.getColumnIndex(sKey)));
		Log.i(TAG, "connect to " + data.getStringExtra("host") + ":" + data.getStringExtra("port"));
		getActivity().setResult(Activity.RESULT_OK, data);
		getActivity().finish();
	}

	private void ShowAddDialog()
	{
		final View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_add_dvr, null);
		// The count resource must parse as an integer, and each name from connectmethod1 up to
		// that count must exist: a count of 3 reads connectmethod1 to connectmethod3 into slots 0
		// to 2.
		int nTotal = Integer.parseInt(getString(R.string.connectmethodtotal));
		String[] sMethods = new String[nTotal];
		for (int count = 1; count <= nTotal; count++)
			sMethods[count - 1] = getString(getResources().getIdentifier("connectmethod" + count, "string",
					getActivity().getPackageName()));
		((Spinner) v.findViewById(R.id.spinner_method)).setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, sMethods));

		new AlertDialog.Builder(getActivity()).setTitle(R.string.loginadd).setView(v)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						AddDVR(v);
					}
				}).setNegativeButton(R.string.cancel, null).create().show();
	}

	private void AddDVR(View v)
	{
		int[] nIds = { R.id.edit_name, R.id.edit_host, R.id.edit_port, R.id.edit_user, R.id.edit_password };
		ContentValues values = new ContentValues();
		for (int count = 0; count < nIds.length; count++)
			values.put(m_sKeys[count + 1], ((EditText) v.findViewById(nIds[count])).getText().toString().trim());
		// The spinner's shown text is stored, not its position.
		values.put("method", ((Spinner) v.findViewById(R.id.spinner_method)).getSelectedItem().toString());
		getActivity().getContentResolver().insert(((RemoteDVRApplication) getActivity().getApplication()).getURI(), values);
		// changeCursor closes the old cursor, so the previous query is not left open.
		mAdapter.changeCursor(QueryDVRList());
	}
}
