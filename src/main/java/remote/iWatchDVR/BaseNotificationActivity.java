/*
 * Gives push-enabled screens one path for an alarm: onNewIntent stores the intent and raises a
 * flag, the screen later calls onNotificationConfirm to ask the user, and a confirmed dialog calls
 * doNotification to open the live view. The two static helpers hold the dialog and opening logic
 * so other screens can call them with themselves as owner, and every shown dialog is kept in the
 * shared mNotifications list until it is dismissed.
 */
package remote.iWatchDVR;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/**
 * Base of the screens that take push notifications. The dialog and the default opening are
 * shared with TabsActivity, which cannot have this base.
 */
public class BaseNotificationActivity extends Activity implements INotification
{
	// This will be set to true if any remote notification is available.
	protected boolean mHasNotification = false;

	/**
	 * This is called whenever a new intent is sent via a push notification
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Replaces the stored intent, so a later getIntent() returns the alarm rather than the
		// intent that first started the screen.
		setIntent(intent);

		// Read and cleared by a subclass, as ChannelActivity does in onResume, to show the confirm
		// dialog once.
		mHasNotification = true;
	}

	@Override
	public void onNotificationConfirm(Intent intent, Context context)
	{
		confirmNotification(this, intent, context);
	}

	@Override
	public void doNotification(Intent intent)
	{
		openNotification(this, intent);
	}

	/**
	 * Asks whether to connect to the device of the alarm; OK hands the intent to the owner's
	 * doNotification.
	 */
	static void confirmNotification(final INotification owner, final Intent intent, Context context)
	{
		Bundle bundle = intent.getExtras();

		AlertDialog.Builder bdialog = new AlertDialog.Builder(context);

		String sAlert = new String();
		String sHost = new String();
		String s = new String();

		// Each extra is tested through getStringExtra, which yields null when the intent has no
		// extras, so the bundle is only read when it holds the key; a missing value falls back to
		// a string resource.
		if (intent.getStringExtra("NAlert") != null) {
			sAlert = bundle.getString("NAlert");
		} else {
			sAlert = context.getString(R.string.emptyMess);
		}

		if (intent.getStringExtra("host") != null) {
			sHost = bundle.getString("host");
		} else {
			sHost = context.getString(R.string.emptyHost);
		}

		if (intent.getStringExtra("port") != null) {
			s = bundle.getString("port");
		} else {
			s = context.getString(R.string.emptyPort);
		}

		// The dialog text is the alert on one line, then the connectTo text followed by host, a
		// colon, the port and a question mark.
		String msg = sAlert + "\n"
				+ context.getString(R.string.connectTo)
				+ sHost + ":" + s + "?";

		bdialog.setMessage(msg);
		bdialog.setTitle(context.getString(R.string.notification));
		bdialog.setPositiveButton(context.getString(R.string.ok),
			new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					owner.doNotification(intent);
					dialog.dismiss(); }
			}
		);
		bdialog.setNegativeButton(context.getString(R.string.cancel),
			new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss(); }
			}
		);

		final AlertDialog dialog = bdialog.create();
		// Both buttons dismiss the dialog, so this listener is what takes it out of the shared
		// list in every case.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			public void onDismiss(DialogInterface d) {
				mNotifications.remove(dialog); }
		});
		// Registered before show() so the screen can find and dismiss it from the list while it is
		// up.
		mNotifications.add(dialog);
		dialog.show();
	}

	/**
	 * Opens the live view with the alarm's extras and the name of the screen that sent it.
	 */
	static void openNotification(Activity activity, Intent intent)
	{
		Intent notify = new Intent(activity, RemoteDVRActivity.class);
		Bundle data = intent.getExtras();
		// With SINGLE_TOP and CLEAR_TOP an existing live view is brought back and receives the
		// intent through onNewIntent, and any screens above it are closed.
		notify.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The sender's class name, shortened when it lies in the app's package, tells the live
		// view which screen the alarm came through.
		data.putString("NSender", activity.getComponentName().getShortClassName());

		notify.putExtras(data);
		activity.startActivity(notify);
	}
}
