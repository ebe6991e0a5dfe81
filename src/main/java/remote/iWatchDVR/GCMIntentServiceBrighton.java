/*
 * Posts a notification for each pushed device alarm. onMessage parses the "aps" extra for the
 * alert text and the "iwatch" extra for uuid, datetime, channel and type, then finds the matching
 * saved device through the content provider. Its stored host, port, credentials and connect method
 * are copied into a launch Intent. That Intent is started right away when the app reports itself
 * in the foreground. Live and playback alarms also get a single-use tap action before the
 * notification is shown; registration and errors are only logged.
 */
package remote.iWatchDVR;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentServiceBrighton extends GCMBaseIntentService {
	public static final String TAG = "__GCMIntentServiceBrighton__";
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	protected String m_registerId;
	protected static int m_notifyId = 0;
	public final int m_nPreAlarm = 3;	//pre-shot 3 seconds before alarm

	public GCMIntentServiceBrighton() {
		super(SENDER_ID);
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.w(TAG, "onError:" + errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Random r = new Random();
		// The random value, in the range 0 to 799999, is reused as the PendingIntent request code
		// as well as the notification id, keeping separate alarms from overwriting each other.
		int nnotifyId = r.nextInt(800000);
		m_notifyId++;
		String alert = "";
		String uuid = "";
		String method;
		PushNotificationWatchType type = new PushNotificationWatchType();
		long datetime = 0;
		int channel = 0;

		// On a JSONException the remaining fields stay at the defaults above, while values parsed
		// before the failing key are kept; processing continues either way.
		try {
			JSONObject japs = new JSONObject(intent.getExtras().getString("aps"));
			alert = japs.getString("alert");
			JSONObject jiwatch = new JSONObject(intent.getExtras().getString("iwatch"));
			uuid = jiwatch.getString("uuid");
			datetime = jiwatch.getLong("datetime");
			channel = jiwatch.getInt("channel");
			type.parse(jiwatch.getString("type"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Cursor c = null;
		try {
			// If the context is not the application class, the cast fails into the outer catch and
			// no notification is shown.
			Uri uri = ((RemoteDVRApplication)context).getURIByUuid(uuid);

			Log.i(TAG, "alert="+alert);
			Log.i(TAG, "uuid="+uuid);
			Log.i(TAG, "datetime="+datetime);
			Log.i(TAG, "notify: channel="+channel);
			Log.i(TAG, "type="+type.toString());
			Log.i(TAG, "uri(uuid)="+uri);

			c = context.getContentResolver().query(uri, null, null,
					null, null);
			// An empty cursor means no saved device has this uuid, so the method returns early;
			// the finally block still closes the cursor.
			if (!c.moveToNext()) {
				Log.i(TAG, "no match device on the list, uuid="+uuid);
				return;
			}

	    	String sTitle = getString(R.string.appName);
	    	// This rewinds to the row moveToNext already reached, so the title becomes the app
	    	// name plus " - " plus the stored device name.
	    	if (c.moveToFirst()) {
		    	sTitle+=" - ";
		    	sTitle+=c.getString(c.getColumnIndex("name"));
	    	}

		    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

	    	
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
			builder.setContentTitle(sTitle);
    		switch (type.getType()) {
	    		case PushNotificationWatchType.LIVE:
	    		case PushNotificationWatchType.PLAYBACK:
	        		builder.setContentInfo(type.toString());
	    			break;
	    		default:
	    			break;
    		}

			builder.setContentText(alert);
			builder.setTicker(alert);
			builder.setSmallIcon(R.drawable.ic_launcher_actionbar);

    		// These arrays let getApplicationStatus hand back two results: whether the app is in
    		// the foreground and which launch flags to use, starting from FLAG_ACTIVITY_NEW_TASK.
    		boolean[] isForeground = new boolean[1];
    		isForeground[0] = false;
    		int[] flag = new int[1];
    		flag[0] = Intent.FLAG_ACTIVITY_NEW_TASK;
    		ComponentName component = AppUtility.getApplicationStatus(context, isForeground, flag);

			Intent notifyIntent = new Intent();
    		notifyIntent.setComponent(component);
        	notifyIntent.putExtra("_id", Integer.toString(c.getInt(c.getColumnIndex("_id"))));
        	notifyIntent.putExtra("user", c.getString(c.getColumnIndex("user")));
        	notifyIntent.putExtra("password", c.getString(c.getColumnIndex("password")));
        	notifyIntent.putExtra("host", c.getString(c.getColumnIndex("host")));
        	notifyIntent.putExtra("port", c.getString(c.getColumnIndex("port")));

    		// An empty or null stored method is replaced with the connectmethod1 string resource,
    		// so the extra is always set.
    		method = c.getString(c.getColumnIndex("method"));
    		if (method!= null && !method.equals("")) {
    			notifyIntent.putExtra("method", method);
    		}else {
    			notifyIntent.putExtra("method", getResources().getString(R.string.connectmethod1));
    		}

        	notifyIntent.putExtra("NlCoud", true);
        	notifyIntent.putExtra("NChannel", channel);
					// A datetime of 5000, for example, is sent as 4995.
					long lPreAlarm = datetime-m_nPreAlarm;	//pre-shot 3 seconds before alarm
        	notifyIntent.putExtra("NDateTime", lPreAlarm);
        	notifyIntent.putExtra("NId", nnotifyId);
        	notifyIntent.putExtra("NType", type.getType());
        	notifyIntent.putExtra("NAlert", alert);
    		notifyIntent.setFlags(flag[0]);
    		// Starting here, before the class name is replaced, means the immediate launch goes to
    		// the component chosen by getApplicationStatus.
    		if (isForeground[0]) {
    			context.startActivity(notifyIntent);
    		}

    		switch (type.getType()) {
    			case PushNotificationWatchType.LIVE:
    	    		case PushNotificationWatchType.PLAYBACK:
    				// This overrides the earlier component for the tap action only. Live and playback
    				// alarms alone get one.
    				notifyIntent.setClassName(context.getResources().getString(R.string.rootPackName), "remote.iWatchDVR.RemoteDVRActivity");

					    // The PendingIntent fires once only, and the notification clears itself
					    // when tapped. A per-alarm request code prevents it from being matched to
					    // an older PendingIntent that carries another alarm's extras.
					    PendingIntent resultPendingIntent =	PendingIntent.getActivity(this, nnotifyId, notifyIntent, PendingIntent.FLAG_ONE_SHOT);
					    builder.setContentIntent(resultPendingIntent);
					    builder.setAutoCancel(true);

	    			break;
	    		default:
	    			break;
	    	}

			builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
			Notification n = builder.build();
    		notificationManager.notify(nnotifyId, n);

		}catch (Exception e) {
			// Failures past parsing, including cursor or provider errors, end here and are only
			// logged, so no notification appears for that message.
			Log.e(TAG, "RECEIVE NOTIF ERROR");
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.i(TAG, "onRegistered:" + registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
	}
}
