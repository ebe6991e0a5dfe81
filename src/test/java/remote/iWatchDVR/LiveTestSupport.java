/*
 * Puts RemoteDVRActivity into live view against a StandInDvr, so tests meet the same code path a
 * user does. launch() saves the fields as a provider row, sets up the activity and feeds it that
 * row read back through onActivityResult; connect() then polls until the link and stream exist and
 * only then sizes the GLPanel surface. id, activity and controller are set by launch() and read by
 * row() and close(), so those need launch() first. waitFor polls with real sleeps because the
 * device and the connection work run on other threads.
 */
package remote.iWatchDVR;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInDvr;

/**
 * Live view against a stand-in DVR, as the user gets there: the DVR saved as a row of the DVR
 * list, RemoteDVRActivity started, the row handed back as the login page does, the GLPanel's
 * surface created by the host. Set dvr settings and the row's fields before launch(); close() in @After.
 */
public class LiveTestSupport
{
	/**
	 * The device starts when this object is built, so each instance has its own port; close() must
	 * stop it.
	 */
	public final StandInDvr dvr = StandInDvr.start();
	public final RemoteDVRApplication app = (RemoteDVRApplication) RuntimeEnvironment.getApplication();
	/** The row's fields; method null means connectmethod1 (DVR protocol). */
	public String host = "127.0.0.1", user = dvr.user, password = dvr.password, port = Integer.toString(dvr.getPort()), method;
	/**
	 * The row id as text, taken from the insert Uri and parsed back by row().
	 */
	public String id;
	public ActivityController<RemoteDVRActivity> controller;
	public RemoteDVRActivity activity;

	/** Saves the row, starts live view and hands it the row; returns without waiting. */
	public RemoteDVRActivity launch()
	{
		ContentValues v = new ContentValues();
		v.put("name", "Stand-in DVR");
		v.put("host", host);
		v.put("port", port);
		v.put("user", user);
		v.put("password", password);
		v.put("method", method != null ? method : app.getString(R.string.connectmethod1));
		id = app.getContentResolver().insert(app.getURI(), v).getLastPathSegment();
		controller = Robolectric.buildActivity(RemoteDVRActivity.class).setup();
		activity = controller.get();
		Intent data = new Intent();
		// The extras are read back from the provider, so the activity gets exactly what was
		// stored, including the method default set above.
		for (String key : new String[] {"_id", "name", "host", "port", "user", "password", "method"})
			data.putExtra(key, row(key));
		// Request code 1 with RESULT_OK is the hand-back that starts the connection.
		activity.onActivityResult(1, Activity.RESULT_OK, data);
		idle();
		return activity;
	}

	/** launch(), waits until connected and streaming, then creates the surface (640x480). */
	public RemoteDVRActivity connect()
	{
		launch();
		// Connected alone is not enough: preparing must be over and a stream must exist before the
		// surface can be given to the renderer.
		waitFor("connection", () -> app.m_bConnected && !activity.Preparing() && activity.getStream() != null);
		GLPanel gl = (GLPanel) activity.findViewById(R.id.glpanel);
		// Created before changed, as a host calls them; LiveViewTest's pixel coordinates rely on
		// this 640x480 size.
		gl.surfaceCreated(gl.getHolder());
		gl.surfaceChanged(gl.getHolder(), PixelFormat.RGBA_8888, 640, 480);
		idle();
		return activity;
	}

	/** A column of the saved row. */
	public String row(String column)
	{
		// Needs launch() first, since a null id makes parseInt throw; try-with-resources closes
		// the cursor, and an unknown column throws.
		try (Cursor c = app.getContentResolver().query(app.getURIById(Integer.parseInt(id)), null, null, null, null))
		{
			c.moveToFirst();
			return c.getString(c.getColumnIndexOrThrow(column));
		}
	}

	/** Releases the connection (stream, peer, event thread) and stops the device. */
	public void close()
	{
		// activity is null when launch() never ran; the device is stopped either way.
		if (activity != null)
			activity.PeerNativeObjectRelease();
		dvr.stop();
	}

	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until done holds; fails after about 30 s. */
	public static void waitFor(String what, BooleanSupplier done)
	{
		// At most 1501 checks with 20 ms sleeps between them, about 30 s; idling before each sleep
		// lets main-thread handlers post the state that done reads.
		for (int i = 0; !done.getAsBoolean(); i++)
		{
			if (i > 1500)
				throw new AssertionError("timed out waiting for " + what);
			idle();
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
		// One more idle flushes whatever the last change posted.
		idle();
	}
}
