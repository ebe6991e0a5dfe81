/*
 * Starts the app as the host does and saves what it shows to target/start.png, run as a test so
 * Robolectric supplies the Android runtime. The DVR server starts first and is stopped in the
 * finally block whatever happens; the launcher activity comes from the manifest, and if it starts
 * another activity, that one is shown instead. NATIVE graphics mode makes drawing the window's
 * decor view produce real pixels.
 */
package remote.iWatchDVR;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInDvr;

/**
 * Starts the app as its host would: the stand-in DVR on 127.0.0.1 (port from -Ddvr.port, default a free one),
 * the launcher activity from the manifest, the main looper; then saves what shows to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void start() throws Exception
	{
		StandInDvr dvr = StandInDvr.start();
		try
		{
			System.out.println("Start: stand-in DVR on 127.0.0.1:" + dvr.getPort());
			Context context = RuntimeEnvironment.getApplication();
			Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			Activity shown = launch(launcher);
			// Only one hop is followed: the activity the launcher starts right away, if any, is
			// the one pictured.
			Intent next = shadowOf(shown).getNextStartedActivity();
			if (next != null)
				shown = launch(next);
			File png = new File("target/start.png");
			png.getParentFile().mkdirs();
			View decor = shown.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream(png))
			{
				// PNG is lossless, so the quality of 100 has no effect on the output.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Start: " + shown.getClass().getSimpleName() + " shown, picture in " + png.getAbsolutePath());
		}
		finally
		{
			dvr.stop();
		}
	}

	private static Activity launch(Intent intent) throws ClassNotFoundException
	{
		// asSubclass throws ClassCastException if the intent names a class that is not an
		// Activity; idling the main looper runs what setup posted before the activity is returned.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}
}
