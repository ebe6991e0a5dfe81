/*
 * GCM broadcast receiver that reads the name of the intent service to start from a string resource
 * and uses a fixed class name if that lookup gives null.
 */
package remote.iWatchDVR;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMICatchBroadcastReceiver extends GCMBroadcastReceiver
{

    public GCMICatchBroadcastReceiver()
    {
        super();
        Log.d("BROADCAST GCM", "Creating GCMICatchBroadcastReceiver");
    }

    @Override
    protected String getGCMIntentServiceClassName(Context context) {

        String sReceiverClass = context.getResources().getString(R.string.GCMClass);
        Log.d("BROADCAST GCM", "Receiver class : " + sReceiverClass);
        // The fallback name applies only when the resource value is null.
        if(sReceiverClass == null) {
            sReceiverClass = "remote.iWatchDVR.GCMIntentService";

        }
        return sReceiverClass;
    }
}
