/*
 * Contract for screens that ask about a pushed alarm and then open it. The list field is
 * implicitly public, static and final, so every implementing screen shares the one list.
 */
package remote.iWatchDVR;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * A screen that offers a pushed alarm to the user and opens it when confirmed.
 */
public interface INotification
{
	/**
	 * The notification dialogs on show, dismissed when their screen goes away.
	 */
	ArrayList<AlertDialog> mNotifications = new ArrayList<AlertDialog>();

	void onNotificationConfirm(Intent intent, Context context);

	void doNotification(Intent intent);
}
