/*
 * Installs as a chain link: the constructor remembers the current default handler and the report
 * file, and uncaughtException writes the thread name and stack trace, then passes the crash on.
 */
package remote.iWatchDVR;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Default uncaught-exception handler: keeps the crash's stack trace in the app's files dir
 * (REPORT_FILE) and hands the crash on to the handler it replaced.
 */
public class AndiCrashReport implements Thread.UncaughtExceptionHandler
{
	public static final String TAG = "__AndiCrashReport__";
	public static final String REPORT_FILE = "stack.trace";

	private final Thread.UncaughtExceptionHandler mPrevious;
	private final File mFile;

	public AndiCrashReport(Activity activity)
	{
		// Read at construction, before this object is installed, so the chain ends in the handler
		// it replaces rather than in itself.
		mPrevious = Thread.getDefaultUncaughtExceptionHandler();
		mFile = new File(activity.getApplicationContext().getFilesDir(), REPORT_FILE);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e)
	{
		try
		{
			// FileWriter truncates the file, so only the latest crash is kept.
			PrintWriter out = new PrintWriter(new FileWriter(mFile));
			out.println("Thread: " + thread.getName());
			e.printStackTrace(out);
			out.close();
		}
		catch (Exception ex)
		{
			Log.e(TAG, "cannot keep the crash report");
		}
		// Without an earlier handler the method just returns after writing the report.
		if (mPrevious != null)
			mPrevious.uncaughtException(thread, e);
	}
}
