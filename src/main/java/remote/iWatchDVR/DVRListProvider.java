/*
 * Serves the saved-DVR table of a local SQLite database through a content provider. Every query,
 * update and delete first maps its URI to a column through sMatcher, then where and whereArgs put
 * a "column=?" test with the URI's last segment in front of the caller's own selection. Writes
 * notify the URI so cursors opened through query can refresh.
 */
package remote.iWatchDVR;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

/**
 * The saved DVRs: content://remote.iWatchDVR.DVRList/dvr (all), .../dvr/<id> (one) and
 * .../dvr/uuid/<uuid> (the rows of a device, as a push names it).
 */
public class DVRListProvider extends ContentProvider
{
	public static final String TAG = "__DVRListProvider__";
	static final String AUTHORITY = "remote.iWatchDVR.DVRList";
	static final String TABLE = "dvr";
	static final int ALL = 1, BY_ID = 2, BY_UUID = 3;

	/**
	 * "#" matches a numeric segment only and "*" matches any single segment, so .../dvr/uuid/x is
	 * never taken as an id.
	 */
	static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static
	{
		sMatcher.addURI(AUTHORITY, "dvr", ALL);
		sMatcher.addURI(AUTHORITY, "dvr/#", BY_ID);
		sMatcher.addURI(AUTHORITY, "dvr/uuid/*", BY_UUID);
	}

	static class DBHelper extends SQLiteOpenHelper
	{
		DBHelper(Context context)
		{
			// Schema version 1; onUpgrade does nothing.
			super(context, "dvrlist.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL("CREATE TABLE dvr (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, host TEXT, port TEXT,"
					+ " user TEXT, password TEXT, channel TEXT, version TEXT, uuid TEXT, method TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		}
	}

	DBHelper mHelper;

	@Override
	public boolean onCreate()
	{
		mHelper = new DBHelper(getContext());
		return true;
	}

	/**
	 * The column an id or uuid URI names, null for all rows.
	 */
	private static String column(Uri uri)
	{
		switch (sMatcher.match(uri))
		{
		case ALL:
			return null;
		case BY_ID:
			return "_id";
		case BY_UUID:
			return "uuid";
		default:
			// Any URI outside the three patterns fails every operation with
			// IllegalArgumentException.
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * The caller's selection narrowed to the row the URI names; its value goes as a parameter.
	 */
	private static String where(Uri uri, String selection)
	{
		String column = column(uri);
		if (column == null)
			return selection;
		// The caller's selection is parenthesised so an OR inside it cannot widen the row test: an
		// id URI with "name=?" gives "_id=? AND (name=?)".
		return column + "=?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
	}

	private static String[] whereArgs(Uri uri, String[] args)
	{
		if (column(uri) == null)
			return args;
		int n = (args == null) ? 0 : args.length;
		String[] all = new String[n + 1];
		// The URI value goes first to match the "?" placed first by where: .../dvr/7 with args
		// ["x"] gives ["7", "x"].
		all[0] = uri.getLastPathSegment();
		if (n > 0)
			System.arraycopy(args, 0, all, 1, n);
		return all;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		Cursor c = mHelper.getReadableDatabase().query(TABLE, projection, where(uri, selection),
				whereArgs(uri, selectionArgs), null, null, sortOrder);
		// Ties the cursor to the URI, so the notifyChange calls in insert, update and delete tell
		// it that the data moved.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri)
	{
		// A uuid URI is typed as a directory because several rows can share one uuid.
		return (sMatcher.match(uri) == BY_ID) ? "vnd.android.cursor.item/vnd.remote.dvr"
				: "vnd.android.cursor.dir/vnd.remote.dvr";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		// Rows are only added through the all-rows URI, since an id or uuid in the URI has no
		// meaning for an insert.
		if (sMatcher.match(uri) != ALL)
			throw new IllegalArgumentException("Unknown URI " + uri);
		long id = mHelper.getWritableDatabase().insert(TABLE, null, values);
		// SQLite's insert gives -1 on failure; the caller then gets null and no change is
		// notified.
		if (id < 0)
			return null;
		getContext().getContentResolver().notifyChange(uri, null);
		// The new row's URI, for example .../dvr/12 for id 12.
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		int count = mHelper.getWritableDatabase().delete(TABLE, where(uri, selection), whereArgs(uri, selectionArgs));
		// The change is notified even when nothing matched and count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		int count = mHelper.getWritableDatabase().update(TABLE, values, where(uri, selection),
				whereArgs(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
