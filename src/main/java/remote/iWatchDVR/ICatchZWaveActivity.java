/*
 * Shows the Z-Wave peripherals known to a DVR as a list backed by the application-wide
 * mApp.m_ZWaveList. The user can change the DVR's scenario mode with a spinner and open a dialog
 * per device to switch, dim, rename, test or remove a node. Every network call runs in
 * ICatchThreadZWaveDevice, which posts XML over HTTP to the DVR's command path and reports back
 * only by sending one of the ZWAVE_* codes to mHandler; the handler's callback does all dialog and
 * list work. A native peer listener merges live node events into the same shared list and asks
 * mHandler to redraw it. The intent extras must be read before InitializeMainView, which starts
 * the first request with them. The listener is attached in onCreate and onResume and removed in
 * onPause.
 */
package remote.iWatchDVR;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import remote.iWatchDVR.Native.NativeBaseObject;
import remote.iWatchDVR.Native.PeerSDK.Peer.Event.Args.ZWaveMessageOccurredEventArgs;

/**
 * Implements OnItemSelectedListener so the mode spinner built in InitializeMainView reports each
 * pick to onItemSelected.
 */
public class ICatchZWaveActivity extends DisplayActivity implements AdapterView.OnItemSelectedListener{
	
	public static final String TAG = "ICatchZWaveActivity";
	
	RemoteDVRApplication mApp;
	
	/**
	 * Time in milliseconds of the last accepted tap on any row shortcut. The info, find and setup
	 * touch handlers share it, so a tap on any of them less than 1000 ms after the previous
	 * accepted one is ignored.
	 */
	double m_dLastClickedTime = 0;
	/**
	 * Host, port, account and password from the intent extras. Every ICatchThreadZWaveDevice run
	 * receives them as its first four arguments, and the port must parse as an int there.
	 */
	public String m_sHost = new String();
	public String m_sPort = new String();
	public String m_sAcc = new String();
	public String m_sPwd = new String();
	/**
	 * Index into mApp.m_ZWaveList of the node whose setup dialog was opened last. It is -1 until
	 * ShowSetupPopUp runs, and DoEditName shows an "Error" title for -1 or for an index past the
	 * list end.
	 */
	public int m_nPos = -1;
	/**
	 * These four strings describe the node in the open setup dialog and are embedded in later
	 * commands. m_sStatus holds "255" or "0" for toggle nodes and 0 to 99 for picker nodes; the
	 * picker handlers and the editor listener also overwrite m_sNodeID.
	 */
	public String m_sDeviceID = new String();
	public String m_sNodeID = new String();
	public String m_sEnable = new String();
	public String m_sStatus = new String();
	/**
	 * Both start at -2, meaning no reply from GetZWaveMode yet, and onItemSelected ignores every
	 * pick until DoParseZWaveMode has filled both. The spinner position equals m_nCurrentMode + 1,
	 * with position 0 kept for the first mode string.
	 */
	public int m_nSchemeID = -2;
	public int m_nCurrentMode = -2;
	/**
	 * True while any ICatchThreadZWaveDevice is inside doInBackground, and also set by the picker
	 * handlers just before they start one. While it is true, the picker handlers drop new values
	 * and the number picker snaps back to its old value.
	 */
	public boolean m_bMutex = false;
	
	/**
	 * Every TextView found inside the number pickers of setup dialogs. It is only appended to, so
	 * each new picker dialog adds its views and setupEditorListener reattaches mListener to all of
	 * them.
	 */
	private List<TextView> mTargets = new ArrayList<TextView>();
	/**
	 * Stays false until a spinner report arrives after both mode values are known. The first such
	 * report at position 0 is then swallowed, because DoUpdateSpinner selects position 0 whenever
	 * the scheme ID is positive and that selection must not be sent back as a user choice.
	 * onConfigurationChanged resets the flag because it builds a new spinner.
	 */
	public boolean m_bIsModeInit = false;
	NumberPicker m_np;
	private ListView m_listview; 
	/**
	 * The progress dialog from the latest ShowWaitingDialog call; handler cases close it through
	 * DissmissWaitingDialog when a reply arrives.
	 */
	AlertDialog m_waitDialog;
	
	//Message define
	protected static final int ZWAVE_INIT_SUCCESS = 256;
	/**
	 * Values from 256 upward are the what codes that the background task and the native listener
	 * send to mHandler. Each has one case in the callback built by InitializeAndHandleMessage, and
	 * ZWAVE_GET_MESSAGE only logs.
	 */
	protected static final int ZWAVE_INIT_FAILED = 257;
	protected static final int ZWAVE_DEVICE_IS_TRIGGER = 258;
	protected static final int ZWAVE_DEVICE_IS_SENSOR = 259;
	protected static final int ZWAVE_OPERATION_SUCCESS = 260;
	protected static final int ZWAVE_OPERATION_FAILED = 261;
	protected static final int ZWAVE_UPDATE_SPINNER = 262;
	protected static final int ZWAVE_GET_MESSAGE = 263;
	protected static final int ZWAVE_DO_TAMPER = 264;
	protected static final int ZWAVE_DO_DOOR_ENTER_ON_ALARM_MODE = 265;
	/**
	 * Sent only by the native listener after it has changed a node in the shared list; the handler
	 * answers by redrawing the rows.
	 */
	protected static final int ZWAVE_REFRESH_LIST = 272;
	
	//Special String For Generic Type & Specific Type
	public static String sDoorSensorGeneric = "GENERIC_TYPE_SENSOR_NOTIFICATION";
	/**
	 * Nodes are recognised by a generic and a specific type string compared together, in getView
	 * and in the listener. The switch and siren pairs share the generic string and differ only in
	 * the specific one. The door sensor and PIR pairs hold the same strings, so getView, which
	 * tests the door sensor pair first, gives such nodes the door sensor icon.
	 */
	public static String sDoorSensorSpecific = "SPECIFIC_TYPE_NOTIFICATION_SENSOR";
	public static String sSwitchGeneric = "GENERIC_TYPE_SWITCH_BINARY";
	public static String sSwitchSpecific = "SPECIFIC_TYPE_POWER_SWITCH_BINARY";
	public static String sSirenGeneric = "GENERIC_TYPE_SWITCH_BINARY";
	public static String sSirenSpecific = "SPECIFIC_TYPE_SIREN";
	public static String sPIRGeneric = "GENERIC_TYPE_SENSOR_NOTIFICATION";
	public static String sPIRSpecific = "SPECIFIC_TYPE_NOTIFICATION_SENSOR";
	public static String sRepeaterGeneric = "GENERIC_TYPE_SENSOR_NOTIFICATION";
	public static String sRepeaterSpecific = "";
	public static String sDimmerGeneric = "GENERIC_TYPE_SWITCH_MULTILEVEL";
	public static String sDimmerSpecific = "SPECIFIC_TYPE_POWER_SWITCH_MULTILEVEL";
	
	/**
	 * One listener instance is kept so that onPause removes the same object that onCreate and
	 * onResume registered with the peer.
	 */
	public NativeBaseObject.ZWaveMessageOccurredListener m_zwaveListener ;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.page_zwave);
		
		 mApp = (RemoteDVRApplication)getApplication();
		 m_zwaveListener = null;
		 // For each event, every list entry with the event's node ID gets its alarm, switch,
		 // tamper and temperature overwritten, except where the event value is -1, which keeps the
		 // stored value. For example Alarm=-1 and Switch=255 leave m_nAlarm alone and set
		 // m_nSwitch to 255. Each matching entry then gets a refresh message and, when the
		 // conditions below hold, an alert message.
		 m_zwaveListener = new NativeBaseObject.ZWaveMessageOccurredListener()
		    {
		    	@Override
		    	public void onZWaveMessageOccurred(NativeBaseObject sender, ZWaveMessageOccurredEventArgs e)
		    	{
		    		int nScenarioType = e.getScenarioType();
		    		int nNodeID = e.getNodeID();
		    		int nAlarm = e.getAlarm();
		    		int nSwitch = e.getSwitch();
		    		int nTamper = e.getTamper();
		    		int nTemperature = e.getTemperature();
		    		
		    		Log.i(TAG, "ZWave message arrive node id = " + Integer.toString(nNodeID) + " ScenarioType = " + Integer.toString(nScenarioType) + 
		    				" Alarm = " + Integer.toString(nAlarm) + " Switch = " + Integer.toString(nSwitch) + " Tamper = " + Integer.toString(nTamper)
		    				+ " Temperature = " +Integer.toString(nTemperature));
		    		
		    		Message msgRefresh;
		    		
		    		for(int count = 0; count < mApp.m_ZWaveList.size(); count++){
		    			if(mApp.m_ZWaveList.get(count).m_nID == nNodeID){
		    				mApp.m_ZWaveList.get(count).m_nAlarm = (nAlarm == -1)? mApp.m_ZWaveList.get(count).m_nAlarm : nAlarm;
		    				mApp.m_ZWaveList.get(count).m_nSwitch = (nSwitch == -1)? mApp.m_ZWaveList.get(count).m_nSwitch : nSwitch;
		    				mApp.m_ZWaveList.get(count).m_nTamper = (nTamper == -1)? mApp.m_ZWaveList.get(count).m_nTamper : nTamper;
		    				mApp.m_ZWaveList.get(count).m_nTemperature = (nTemperature == -1)? mApp.m_ZWaveList.get(count).m_nTemperature : nTemperature;
		    				// The event is attached to the message, but the refresh case never
		    				// reads obj.
		    				msgRefresh = Message.obtain();
		    				msgRefresh.what = ZWAVE_REFRESH_LIST;
		    				msgRefresh.obj = e;
		    				//Refresh the list
		    				mHandler.sendMessage(msgRefresh);
		    				
		    				//Message - Show Tamper Alert	    				
		    				if(nTamper == 255){
		    					Message msg = Message.obtain();
		    					msg.what = ZWAVE_DO_TAMPER;
		    					msg.obj = e;
		    					mHandler.sendMessage(msg);
		    				}
		    				
		    				//Message - Ask to disarm when a door sensor triggers in alarm mode
		    				if(nScenarioType == 2){
		    					if(nAlarm > 0){
		    						if(mApp.m_ZWaveList.get(count).m_sGenericType.equals(sDoorSensorGeneric) && mApp.m_ZWaveList.get(count).m_sSpecificType.equals(sDoorSensorSpecific)){
		    							Message msg = Message.obtain();
		    							msg.what = ZWAVE_DO_DOOR_ENTER_ON_ALARM_MODE;
		    							msg.obj = e;
		    							mHandler.sendMessage(msg);
		    						}
		    					}
		    				}
		    			}
		    		}
		    	}
		    };
		 
		// With no peer, nothing is attached here; onResume tries again each time the activity
		// returns.
		if (mApp.getPeer() != null)
		 mApp.getPeer().setZWaveMessageOccurredListener(m_zwaveListener);
		
		// InitializePanel binds the list adapter and InitializeAndHandleMessage creates mHandler.
		// Both must exist before InitializeMainView, because the GetZWaveMode task it starts
		// reports through mHandler. The extras read just below must also be set before that call.
		InitializePanel();
		InitializeAndHandleMessage();
		
		// The intent must carry extras with these four keys; getExtras returns null for an intent
		// without extras, which would throw here.
		m_sHost = this.getIntent().getExtras().getString("sHost");
		m_sPort = this.getIntent().getExtras().getString("sPort");
		m_sAcc = this.getIntent().getExtras().getString("sAcc");
		m_sPwd = this.getIntent().getExtras().getString("sPwd");
		InitializeMainView();
		mApp.m_bForceNoDisconnect = false;			
	}
	
	//Update the Spinner
	public void DoUpdateSpinner(){
		Spinner spinner = (Spinner) findViewById(R.id.zwavemodespinner);
		if(m_nSchemeID > 0){
			//Let show the Automatic Mode at first
			spinner.setSelection(0);
		}else{
			// onItemSelected sends nothing when the position equals m_nCurrentMode + 1, so this
			// selection does not echo the mode back to the DVR.
			int nRealPos = m_nCurrentMode + 1;
			spinner.setSelection(nRealPos);
		}
	}
	
	/**
	 * Creates mHandler with a callback on the calling thread's looper. Because it is called from
	 * onCreate and onConfigurationChanged, messages from the background task and the native
	 * listener are handled on the main thread. Replacing mHandler is enough to redirect running
	 * tasks, because they read the field at the moment they send.
	 */
	public void InitializeAndHandleMessage(){
		mHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case ZWAVE_INIT_SUCCESS:{
					Log.i(TAG, "Init OK");
					DissmissWaitingDialog();
					// Clears and refills the shared list in place, so every adapter built over
					// mApp.m_ZWaveList sees the parsed devices; obj is the m_list built by
					// DoParseZWaveList.
					mApp.m_ZWaveList.clear();
					mApp.m_ZWaveList.addAll((List<ICatchStructZWaveCore>) msg.obj);
					// A fresh adapter is bound so the view redraws from the new contents.
					m_listview = (ListView) findViewById(R.id.zwaveDeviceList);
					ListViewContent dvrContentAdapter = new ListViewContent(ICatchZWaveActivity.this, mApp.m_ZWaveList);
					m_listview.setAdapter(dvrContentAdapter);
					break;
				}
				// Closes the wait dialog and shows a fixed message; the list keeps its previous
				// contents.
				case ZWAVE_INIT_FAILED:{
					Log.w(TAG, "Init FAILED");
					DissmissWaitingDialog();
					AlertWithOneButton("INIT FAILED", "OK");
					break;
				}
				// Both device cases come from DoParseZWaveAuto with an ICatchZWaveNode in obj. The
				// boolean tells ShowSetupPopUp that the node has a manual entry (false) or has
				// none (true).
				case ZWAVE_DEVICE_IS_TRIGGER:{
					ShowSetupPopUp(msg.obj, false);
					break;
				}
				case ZWAVE_DEVICE_IS_SENSOR:{
					ShowSetupPopUp(msg.obj, true);
					break;
				}
				case ZWAVE_OPERATION_SUCCESS:{
					// Any successful change reloads the device list with a ZWaveInit run. The
					// current wait dialog is closed and a new one opened, which the INIT_SUCCESS
					// or INIT_FAILED case then closes.
					new ICatchThreadZWaveDevice().execute(m_sHost, m_sPort, m_sAcc, m_sPwd, "", "ZWaveInit", "", "");
					DissmissWaitingDialog();
					Log.i(TAG, "ZWAVE_OPERATION_SUCCESS");
					ShowWaitingDialog("Connecting..");
					break;
				}
				case ZWAVE_OPERATION_FAILED:{
					Log.w(TAG, "Operation FAILED");
					DissmissWaitingDialog();
					AlertWithOneButton("Operation FAILED", "OK");
					break;
				}
				// A mode reply arrived; any showing wait dialog is closed before the spinner is
				// moved.
				case ZWAVE_UPDATE_SPINNER:{
					Log.w(TAG, "Entering ZWAVE_UPDATE_SPINNER");
					DissmissWaitingDialog();
					DoUpdateSpinner();
					break;
				}
				case ZWAVE_GET_MESSAGE:{
					Log.i(TAG, "Entering ZWAVE_GET_MESSAGE");
					break;
				}
				case ZWAVE_DO_TAMPER:{
					Log.i(TAG, "Entering ZWAVE_DO_TAMPER");
					AlertWithOneButton("Someone has wrecked your door", "I understand");
					break;
				}
				case ZWAVE_DO_DOOR_ENTER_ON_ALARM_MODE:{
					Log.i(TAG, "Entering ZWAVE_DO_DOOR_ENTER_ON_ALARM_MODE");
					AlertWhenDoorEntered();
					break;
				}
				// Redraws the visible rows from the list the native listener just changed;
				// invalidateViews rebinds through getView without a new adapter.
				case ZWAVE_REFRESH_LIST:{
					Log.i(TAG, "Entering ZWAVE_REFRESH_LIST");
					runOnUiThread(new Runnable(){
						@Override
						public void run(){
							m_listview.invalidateViews();
						}
					});
					
					break;
				}
				default: {
					break;
				}

				} // switch
				// Returning true marks every code as handled, unknown ones included.
				return true;
			}
		});
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int nPos, long lid){
		if(m_nCurrentMode != -2 && m_nSchemeID != -2){
			if((m_nCurrentMode + 1) != nPos){
				// The first position-0 report after both values are known only sets the flag and
				// sends nothing.
				if(!m_bIsModeInit && nPos == 0){
					m_bIsModeInit = true;
				}else{
					String sRecord = "False";
					String sEnable = "False";
			
					if(nPos == 0){
						sRecord = "True";
						sEnable = "True";
					}else if(m_nSchemeID == 0){
						sRecord = "True";
					}
				
					String sCommand = "<System> <Schedule Record='" + sRecord + "' Enable='" + sEnable + "'/></System>";
					String sCommandScheme = null;
				
					if(nPos != 0){
						// A scheme ID of 0 or less is sent as scheme 0.
						int i = 0;
						if(m_nSchemeID > 0){
							i = m_nSchemeID;
						}
						//Minus One for the Index
						int nRealPos = nPos - 1;
						sCommandScheme = "<Schemes> <Scheme ID='" + i + "' ScenarioMode='" + nRealPos + "'> </Scheme></Schemes>";
					}
				
					//Do the SetZWaveMode Thread
					ShowWaitingDialog("Connecting...");
					new ICatchThreadZWaveDevice().execute(m_sHost, m_sPort, m_sAcc, m_sPwd, "", "SetZWaveMode", sCommand, sCommandScheme);
					// The mode is stored before the DVR answers, so a later pick of the same
					// position sends nothing; position 0 stores -1.
					this.m_nCurrentMode = (nPos - 1);
				}
			}
			// Any call after both values are known ends the swallow window, even one that matched
			// the current position.
			m_bIsModeInit = true;
		}
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parentView){
		//Do nothing
	}
	
	/**
	 * Fills the spinner with the four mode strings, whose order fixes the position-to-mode mapping
	 * used by onItemSelected and DoUpdateSpinner. It then asks the DVR for its current mode; the
	 * reply reaches DoUpdateSpinner through ZWAVE_UPDATE_SPINNER. The trailing "true" is not read
	 * by the GetZWaveMode branch.
	 */
	private void InitializeMainView(){
		// Spinner Drop down elements
		List<String> dropdownList = new ArrayList<String>();
		dropdownList.add(getString(R.string.zwavemode1));
		dropdownList.add(getString(R.string.zwavemode2));
		dropdownList.add(getString(R.string.zwavemode3));
		dropdownList.add(getString(R.string.zwavemode4));
		
		// Get spinner id for manage spinner
		Spinner spinner = (Spinner) findViewById(R.id.zwavemodespinner);
		spinner.setOnItemSelectedListener(this);
		
		// Making the list
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, 
				android.R.layout.simple_spinner_item, dropdownList);
		
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(dataAdapter);
		
		//What mode is enabled currently
		String sCommand = "<GetZWaveCurrentMode />";
		new ICatchThreadZWaveDevice().execute(m_sHost, m_sPort, m_sAcc, m_sPwd, "", "GetZWaveMode", sCommand, "true"); 
	}
	
	/**
	 * Sets the title, makes the home button close the activity, and hides the snapshot button. It
	 * binds the device list to the current contents of mApp.m_ZWaveList, which ZWAVE_INIT_SUCCESS
	 * later replaces.
	 */
	private void InitializePanel() {
		// Channel name
		TextView channelName = (TextView) this.findViewById(R.id.text_channelName);
		channelName.setText(getString(R.string.ZWaveTitle));

		// Register home button
		ImageButton home = (ImageButton) this.findViewById(R.id.button_home);
		home.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		ImageButton snapshot = (ImageButton) this.findViewById(R.id.button_snapshot);
		snapshot.setVisibility(View.GONE);
		
		//initialize the list
		m_listview = (ListView) findViewById(R.id.zwaveDeviceList);
		ListViewContent dvrContentAdapter = new ListViewContent(this, mApp.m_ZWaveList);
		m_listview.setAdapter(dvrContentAdapter);			
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Registers again the listener removed in onPause.
		if (mApp.getPeer() != null)
			mApp.getPeer().setZWaveMessageOccurredListener(m_zwaveListener);

		// The flag is cleared before onNotificationConfirm runs, so a later resume does not handle
		// the same notification again.
		if (mHasNotification) {
			mHasNotification = false;
			onNotificationConfirm(getIntent(), this);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Detaches the same instance registered in onCreate and onResume; while paused, this
		// activity does not merge node events into the shared list.
		if (mApp.getPeer() != null)
			mApp.getPeer().deleteZWaveMessageOccurredListener(m_zwaveListener);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		m_bIsModeInit = false;
		setContentView(R.layout.page_zwave);
		InitializePanel();
		InitializeAndHandleMessage();
		InitializeMainView();
	}

	/**
	 * Asks for confirmation, then sends ForceRemovePeripheral for m_sNodeID, the node of the open
	 * setup dialog. The "true" option makes DoCommand parse the reply, and success reloads the
	 * list.
	 */
	private void AlertWhenRemoveDevice(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		String sAlert = "Are you sure, you want to remove this device?";
		String sYes = "Yes";
		String sNo = "No";
		
		builder.setMessage(sAlert).setCancelable(false).setPositiveButton(sYes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				ShowWaitingDialog("Connecting...");
				String sCommand = "<ForceRemovePeripheral NodeID='" + m_sNodeID + "'  />";
				new ICatchThreadZWaveDevice().execute(m_sHost, m_sPort, m_sAcc, m_sPwd, "", "SetCommand", sCommand, "true");
			}
		}).setNegativeButton(sNo, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Shows a message with a single button that only closes it; used for failure and tamper
	 * notices.
	 */
	private void AlertWithOneButton(String sAlert, String sYes){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(sAlert).setCancelable(false).setPositiveButton(sYes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Offers to disarm after a door sensor event in scenario type 2. Yes sends DisableAlarmModeDev
	 * with reply parsing; No closes this dialog and any wait dialog still showing.
	 */
	private void AlertWhenDoorEntered(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		String sAlert = "We detect strange behaviour on alarm mode, do you want to disarm it? (Yes to disarm)";
		String sYes = "Yes";
		String sNo = "No";
		
		builder.setMessage(sAlert).setCancelable(false).setPositiveButton(sYes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				ShowWaitingDialog("Connecting...");
				String sCommand = "<DisableAlarmModeDev />";
				new ICatchThreadZWaveDevice().execute(m_sHost, m_sPort, m_sAcc, m_sPwd, "", "SetCommand", sCommand, "true");
			}
		}).setNegativeButton(sNo, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				DissmissWaitingDialog();
				dialog.cancel();
			}
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Shows a title and a spinning progress bar that neither the back key nor an outside touch can
	 * close. Only DissmissWaitingDialog, called from the handler cases that answer the request
	 * just started, removes it.
	 */
	private void ShowWaitingDialog(String sTitle){
		
		AlertDialog.Builder loadingPopup = new AlertDialog.Builder(this);
		ProgressBar progressUI = new ProgressBar(this);
		progressUI.setPadding(5, 5, 5, 5);
		loadingPopup.setView(progressUI);
		loadingPopup.setTitle(sTitle);
		loadingPopup.setCancelable(false);
		m_waitDialog = loadingPopup.create();
		m_waitDialog.setCanceledOnTouchOutside(false);
		m_waitDialog.show();
	}

	/**
	 * Starts inclusion of a new peripheral with AddPeripheral. The reply must hold
	 * AddPeripheralResponse with Return "0", and success reloads the list.
	 */
	public void AddNodeClicked(View view){
		ShowWaitingDialog("Connecting..");
		String sCommand = "<AddPeripheral />";
		new ICatchThreadZWaveDevice().execute(m_sHost, m_sPort, m_sAcc, m_sPwd, "", "SetCommand", sCommand, "true");
	}
	
	/**
	 * Follows the same flow as AddNodeClicked, with RemovePeripheral and RemovePeripheralResponse.
	 */
	public void RemoveNodeClicked(View view){
		ShowWaitingDialog("Connecting..");
		String sCommand = "<RemovePeripheral />";
		new ICatchThreadZWaveDevice().execute(m_sHost, m_sPort, m_sAcc, m_sPwd, "", "SetCommand", sCommand, "true");
	}
	
	/**
	 * Walks the picker's view tree depth first, tagging every leaf TextView with the picker and
	 * collecting it in mTargets. This lets mListener reach the picker, and the list index in its
	 * tag, from whichever text field fired.
	 */
	private void findTextViews(ViewGroup parent, NumberPicker tag) {
		final int count = parent.getChildCount();
		
		for (int i = 0; i < count; i++) {
			final View child = parent.getChildAt(i);
			if (child instanceof ViewGroup) {
				findTextViews((ViewGroup) child, tag);
			} else if (child instanceof TextView) {
				child.setTag(tag);
				mTargets.add((TextView) child);
			}
		}
	}
	
	/**
	 * Attaches mListener to every collected TextView, including those from earlier dialogs.
	 */
	private void setupEditorListener() {
		final int count = mTargets.size();
		
		for (int i = 0; i < count; i++) {
			TextView target = mTargets.get(i);
			target.setOnEditorActionListener(mListener);
		}
	}
	
	/**
	 * On the Done key of a picker's text field, sends the typed value as the node's action. The
	 * list index comes from the picker's tag, and an empty field becomes "0". Before the DVR
	 * replies, the value is written into the node's alarm field if that is not -1, otherwise into
	 * its switch field. Nothing is sent while m_bMutex is set, and returning false leaves the key
	 * event to default handling.
	 */
	private TextView.OnEditorActionListener mListener = new TextView.OnEditorActionListener() {
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				NumberPicker picker = (NumberPicker) v.getTag();
				if(!m_bMutex)
				{
					m_bMutex = true;
					Integer nPos = (Integer)picker.getTag();	
					
					m_sNodeID = Integer.toString(mApp.m_ZWaveList.get(nPos).m_nID);
					m_sStatus = (v.getText().toString().equals("")? "0" : v.getText().toString());
					
					//Actively Control Scenario
					String sCommand = "<ManualNodeAction NodeID='" + m_sNodeID + "' Action='" + m_sStatus + "'/>";
					new ICatchThreadZWaveDevice().execute(m_sHost, m_sPort, m_sAcc, m_sPwd, "", "SetCommand", sCommand, "");
					
					//Update UI directly
					if(mApp.m_ZWaveList.get(nPos).m_nAlarm != -1){
						mApp.m_ZWaveList.get(nPos).m_nAlarm = Integer.parseInt(m_sStatus);
					}else{
						mApp.m_ZWaveList.get(nPos).m_nSwitch = Integer.parseInt(m_sStatus);
					}
				}
				m_np = picker;
			}
			return false;
		}
	};
	
	/**
	 * Builds the setup dialog for the node at list index m_nTPos. When mApp.ZWaveIsOutputTB is
	 * true for the node, the zwave_setup layout with an on/off toggle is used; otherwise
	 * zwave_setup_dimmer with a 0 to 99 number picker. Views are found by position, so both
	 * layouts must keep the same child order: row one holds the auto toggle at child 1 and the
	 * control at child 3, row two the rename and remove buttons, and row three the sensor notice.
	 * The node's IDs, enable flag and status are copied into the activity fields that later
	 * commands use.
	 */
	private void ShowSetupPopUp(Object obj, boolean bIsSensor){
		DissmissWaitingDialog();
    	
		ICatchZWaveNode nodeActive = (ICatchZWaveNode) obj;
		
		LayoutInflater li = LayoutInflater.from(this);
    	LinearLayout linLayout;
    	
    	if(mApp.ZWaveIsOutputTB(mApp.m_ZWaveList.get(nodeActive.m_nTPos))){
    		linLayout = (LinearLayout)li.inflate(R.layout.zwave_setup, null);
    	}else{
    		linLayout = (LinearLayout)li.inflate(R.layout.zwave_setup_dimmer, null);
    	}

    	if(nodeActive.m_nTPos < mApp.m_ZWaveList.size()){
    	
	    	LinearLayout linLayoutRow1 = (LinearLayout)linLayout.getChildAt(0);
			LinearLayout linLayoutRow2 = (LinearLayout)linLayout.getChildAt(1);
			LinearLayout linLayoutRow3 = (LinearLayout)linLayout.getChildAt(2);
			
			final ToggleButton tbAuto = (ToggleButton)linLayoutRow1.getChildAt(1);
			tbAuto.setTag(nodeActive.m_nTPos);
			
			final ToggleButton tbOnOff;
			final NumberPicker npOnOff;
			
			if(mApp.ZWaveIsOutputTB(mApp.m_ZWaveList.get(nodeActive.m_nTPos))) {
				tbOnOff = (ToggleButton)linLayoutRow1.getChildAt(3);
				tbOnOff.setTag(nodeActive.m_nTPos);
				npOnOff = null;
			} else {
				tbOnOff = null;
				npOnOff = (NumberPicker) linLayoutRow1.getChildAt(3);
				npOnOff.setTag(nodeActive.m_nTPos);
				findTextViews(npOnOff, npOnOff);
				setupEditorListener();
				 
				// The status is the switch value, or the alarm value when the switch is -1; the
				// picker is set to it.
				m_sStatus = ((mApp.m_ZWaveList.get(nodeActive.m_nTPos).m_nSwitch != -1)?Integer.toString(mApp.m_ZWaveList.get(nodeActive.m_nTPos).m_nSwitch):Integer.toString(mApp.m_ZWaveList.get(nodeActive.m_nTPos).m_nAlarm));
				npOnOff.setMaxValue(99);
				npOnOff.setMinValue(0);
				npOnOff.setValue(Integer.parseInt(m_sStatus));
			}
			
			Button butEditName = (Button) linLayoutRow2.getChildAt(0);
			Button butForceRemove = (Button) linLayoutRow2.getChildAt(1);
			final TextView tvControlSensor = (TextView) linLayoutRow3.getChildAt(0);
			
			
			// A node with no manual entry gets no working controls. Auto is unchecked and
			// disabled, the toggle is disabled or the picker set to 0, the sensor notice is shown,
			// and m_sEnable becomes "UNKNOWN".
			if(bIsSensor){
				// It's a Sensor
				m_nPos = nodeActive.m_nTPos;
				m_sDeviceID = Integer.toString(mApp.m_ZWaveList.get(nodeActive.m_nTPos).m_dID);
				m_sNodeID = Integer.toString(mApp.m_ZWaveList.get(nodeActive.m_nTPos).m_nID);
				m_sEnable = "UNKNOWN";
				
				m_sStatus = ((mApp.m_ZWaveList.get(m_nPos).m_nSwitch != -1)?Integer.toString(mApp.m_ZWaveList.get(m_nPos).m_nSwitch):Integer.toString(mApp.m_ZWaveList.get(m_nPos).m_nAlarm));
			
				tbAuto.setChecked(false);
				tbAuto.setEnabled(false);
			
				if(mApp.ZWaveIsOutputTB(mApp.m_ZWaveList.get(nodeActive.m_nTPos))) {
					tbOnOff.setChecked(false);
					tbOnOff.setEnabled(false);					
				} else {
					npOnOff.setMaxValue(99);
					npOnOff.setMinValue(0);
					npOnOff.setValue(0);
				}
				
				tvControlSensor.setVisibility(LinearLayout.VISIBLE);
			}
			else{
		   		m_nPos = nodeActive.m_nTPos;
		   		m_sDeviceID = Integer.toString(mApp.m_ZWaveList.get(nodeActive.m_nTPos).m_dID);
		   		m_sNodeID = Integer.toString(mApp.m_ZWaveList.get(nodeActive.m_nTPos).m_nID);
		   		m_sEnable = nodeActive.m_sTEnable;
		   		m_sStatus = ((mApp.m_ZWaveList.get(m_nPos).m_nSwitch != -1)?Integer.toString(mApp.m_ZWaveList.get(m_nPos).m_nSwitch):Integer.toString(mApp.m_ZWaveList.get(m_nPos).m_nAlarm));

		   		if(nodeActive.m_sTEnable.equals("True")){
		   			tbAuto.setChecked(false);
		   			
		   			if(mApp.ZWaveIsOutputTB(mApp.m_ZWaveList.get(nodeActive.m_nTPos))) {
		   				tbOnOff.setEnabled(true);
		   			} else {
		   				npOnOff.setEnabled(true);
		   			}
		   		}else{
		   			tbAuto.setChecked(true);
		   		
		   			if(mApp.ZWaveIsOutputTB(mApp.m_ZWaveList.get(nodeActive.m_nTPos))) {
		   				tbOnOff.setEnabled(false);
		   			} else {
		   				npOnOff.setEnabled(false);
		   			}
		   		}
			
		   		tvControlSensor.setVisibility(LinearLayout.GONE);
			
		   		if(mApp.ZWaveIsOutputTB(mApp.m_ZWaveList.get(nodeActive.m_nTPos))) {
		   			if(m_sStatus.equals("255")){
			   			tbOnOff.setChecked(true);
			   		}else{
			   			tbOnOff.setChecked(false);
			   		}
		   		} else {
		   			npOnOff.setValue(Integer.parseInt(m_sStatus));
		   		}
			}
			
			// Clicking auto enables the manual control when auto is now unchecked and disables it
			// when checked. It flips m_sEnable between "True" and "False" (any other value becomes
			// "True") and sends the new flag as a SetMode request for m_sNodeID; success sends no
			// message.
			tbAuto.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Integer nPos = (Integer)v.getTag();
					
					if(mApp.ZWaveIsOutputTB(mApp.m_ZWaveList.get(nPos))){
						if(((ToggleButton) v).isChecked()){
							tbOnOff.setEnabled(false);
						}else{
							tbOnOff.setEnabled(true);
						}
					} else {
						if(((ToggleButton) v).isChecked()){
							npOnOff.setEnabled(false);
						}else{
							npOnOff.setEnabled(true);
						}				
					}
					
					m_sEnable = (m_sEnable.equals("True") ? "False" : "True");
					
					String sCommand = "<Groups> <Manual> <Node NodeID='" + m_sNodeID + "' Enable='" + m_sEnable + "'/></Manual></Groups>";
					new ICatchThreadZWaveDevice().execute(m_sHost, m_sPort, m_sAcc, m_sPwd, "", "SetMode", sCommand, "");
				}
			});
			
			if(mApp.ZWaveIsOutputTB(mApp.m_ZWaveList.get(nodeActive.m_nTPos))){
				// Each click flips m_sStatus between "255" and "0" and sends it as a manual action
				// without reply parsing. The list entry is updated at once, in the alarm field if
				// that is not -1 and otherwise in the switch field, but the list is not redrawn
				// here.
				tbOnOff.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						m_sStatus = (m_sStatus.equals("255") ? "0" : "255");
						
						String sCommand = "<ManualNodeAction NodeID='" + m_sNodeID + "' Action='" + m_sStatus + "'/>";
						new ICatchThreadZWaveDevice().execute(m_sHost, m_sPort, m_sAcc, m_sPwd, "", "SetCommand", sCommand, "");
						
						//Update UI directly
						if(mApp.m_ZWaveList.get(m_nPos).m_nAlarm != -1){
							mApp.m_ZWaveList.get(m_nPos).m_nAlarm = Integer.parseInt(m_sStatus);
						}else{
							mApp.m_ZWaveList.get(m_nPos).m_nSwitch = Integer.parseInt(m_sStatus);
						}
					}
				});
			} else {
				// Sends each new picker value as a manual action. While a request is running,
				// m_bMutex is set and the picker is put back to oldVal. Setting the flag before
				// execute also rejects changes that fire before doInBackground sets it. The node
				// ID comes from the picker's tag and the stored value goes to the entry at m_nPos;
				// this dialog sets both to the same index.
				npOnOff.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
					@Override
					public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
						if(!m_bMutex)
						{	
							m_bMutex = true;
							Integer nPos = (Integer)picker.getTag();	
							
							m_sNodeID = Integer.toString(mApp.m_ZWaveList.get(nPos).m_nID);
							m_sStatus = Integer.toString(newVal);
							String sCommand = "<ManualNodeAction NodeID='" + m_sNodeID + "' Action='" + m_sStatus + "'/>";
							
							//Directly control Scenario
							new ICatchThreadZWaveDevice().execute(m_sHost, m_sPort, m_sAcc, m_sPwd, "", "SetCommand", sCommand, "");
							
							//Update UI directly
							if(mApp.m_ZWaveList.get(m_nPos).m_nAlarm != -1){
								mApp.m_ZWaveList.get(m_nPos).m_nAlarm = Integer.parseInt(m_sStatus);
							}else{
								mApp.m_ZWaveList.get(m_nPos).m_nSwitch = Integer.parseInt(m_sStatus);
							}
						}
						else
							picker.setValue(oldVal);
						m_np = picker;
					}
				});
			}
			
			// Rename works on the index of this dialog; remove asks for confirmation first and
			// uses m_sNodeID.
			butEditName.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					DoEditName(m_nPos);
				}
			});
			
			butForceRemove.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AlertWhenRemoveDevice();
				}
			});
     	
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
	   		// The dialog is titled with the node's name and has no buttons, so it closes through
	   		// the default cancel behaviour of the builder.
	   		builder.setTitle(mApp.m_ZWaveList.get(nodeActive.m_nTPos).m_sName);
	   		builder.setView(linLayout);
			AlertDialog alert = builder.create();
			alert.show();
    	}		
	}

	/**
	 * Asks for a new name for the node at nGroupPos, showing "Error" and an empty field when the
	 * index is -1 or past the list end. The name must be one or more ASCII letters or digits, so
	 * "Front Door" gets the not-supported alert. An accepted name is sent as a full Device element
	 * that copies the node's other attributes from the list entry at m_nPos and from m_sStatus;
	 * DoSetName's reply decides success.
	 */
	private void DoEditName(final int nGroupPos){
		AlertDialog.Builder editNamePopup = new AlertDialog.Builder(this);
		String sTitle;
		if(nGroupPos == -1 || nGroupPos >= mApp.m_ZWaveList.size())
			sTitle = "Error";
		else
			sTitle = mApp.m_ZWaveList.get(nGroupPos).m_sName;
		editNamePopup.setTitle(sTitle);
		editNamePopup.setCancelable(false);

		final EditText EtName = new EditText(this);
		EtName.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		String sAccHint = "Your New Name";
		EtName.setHint(sAccHint);
		EtName.setText(nGroupPos == -1 || nGroupPos >= mApp.m_ZWaveList.size()? "" : mApp.m_ZWaveList.get(nGroupPos).m_sName );
		editNamePopup.setView(EtName);

		String sOk = "OK";
		String sCancel = "Cancel";
		editNamePopup.setPositiveButton(sOk, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Editable EdName = EtName.getText();

				if (Pattern.matches("[a-zA-Z0-9]+", EdName.toString())) {
					ShowWaitingDialog("Connecting...");
					// The command reads m_nPos, and the only caller passes m_nPos as nGroupPos, so
					// both indexes agree.
					int nPos = m_nPos;
					String sCommand = "<Device ID='" + m_sDeviceID + "' " +
							"NodeID='" + m_sNodeID + "' " +
							"Alias='" + EdName.toString() + "' " +
							"GenericType='" + mApp.m_ZWaveList.get(nPos).m_sGenericType + "' " +
							"SpecificType='" + mApp.m_ZWaveList.get(nPos).m_sSpecificType + "' " + 
							"Energy='" + mApp.m_ZWaveList.get(nPos).m_nEnergy + "' " +
							"Connection='" + mApp.m_ZWaveList.get(nPos).m_nConnection + "' " +
							"Status='" + m_sStatus + "'/>";
					
					new ICatchThreadZWaveDevice().execute(m_sHost, m_sPort, m_sAcc, m_sPwd, "", "SetName", sCommand, "true");
				} else {
					AlertWithOneButton(getResources().getString(R.string.stringnotsupported), "OK");
				}
			}
		});

		editNamePopup.setNegativeButton(sCancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		});

		editNamePopup.show();
	}
	
	/**
	 * Closes the wait dialog only if one exists and is showing, so handler cases can call it
	 * unconditionally.
	 */
	private void DissmissWaitingDialog(){
		if(m_waitDialog != null && m_waitDialog.isShowing())
			m_waitDialog.cancel();
	}
	
	/**
	 * Adapter over the same list object as mApp.m_ZWaveList, so clearing and refilling that list
	 * changes what it shows. The resource IDs are -1 because getView inflates its own row layout.
	 */
	private class ListViewContent extends ArrayAdapter<ICatchStructZWaveCore> {

		public ListViewContent(Context context, List<ICatchStructZWaveCore> DVRList) {
			super(context, -1, -1, DVRList);
		}

		@Override
		public View getView(int nPos, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(ICatchZWaveActivity.this);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.zwave_list_item, parent, false);
			}
			if(nPos < mApp.m_ZWaveList.size()){
				String sName = mApp.m_ZWaveList.get(nPos).m_sName;
				
				((TextView) convertView.findViewById(R.id.tvTitle)).setText(sName);
				
				int iIconGreen = R.drawable.zwave_pir_green;
			
				// The status is the switch value, or the alarm value when the switch is -1. Any
				// value above 0 selects the green icon, so 1 and 255 look the same.
				int nStatus = (mApp.m_ZWaveList.get(nPos).m_nSwitch != -1)? mApp.m_ZWaveList.get(nPos).m_nSwitch : mApp.m_ZWaveList.get(nPos).m_nAlarm;
			
				if(mApp.m_ZWaveList.get(nPos).m_sGenericType.equals(sSwitchGeneric) && mApp.m_ZWaveList.get(nPos).m_sSpecificType.equals(sSwitchSpecific)){
					((ImageButton) convertView.findViewById(R.id.imgIndicator)).setImageResource(nStatus > 0 ? R.drawable.zwave_light_green : R.drawable.zwave_light);
				}else if(mApp.m_ZWaveList.get(nPos).m_sGenericType.equals(sDoorSensorGeneric) && mApp.m_ZWaveList.get(nPos).m_sSpecificType.equals(sDoorSensorSpecific)){
					((ImageButton) convertView.findViewById(R.id.imgIndicator)).setImageResource(nStatus > 0 ? R.drawable.zwave_doorsensor_green : R.drawable.zwave_doorsensor);
				}else if(mApp.m_ZWaveList.get(nPos).m_sGenericType.equals(sSirenGeneric) && mApp.m_ZWaveList.get(nPos).m_sSpecificType.equals(sSirenSpecific)){
					((ImageButton) convertView.findViewById(R.id.imgIndicator)).setImageResource(nStatus > 0 ? R.drawable.zwave_siren_green : R.drawable.zwave_siren);
				}else if(mApp.m_ZWaveList.get(nPos).m_sGenericType.equals(sRepeaterGeneric) && mApp.m_ZWaveList.get(nPos).m_sSpecificType.equals(sRepeaterSpecific)){
					((ImageButton) convertView.findViewById(R.id.imgIndicator)).setImageResource(nStatus > 0 ? R.drawable.zwave_repeater_green : R.drawable.zwave_repeater);
				}else if(mApp.m_ZWaveList.get(nPos).m_sGenericType.equals(sPIRGeneric) && mApp.m_ZWaveList.get(nPos).m_sSpecificType.equals(sPIRSpecific)){
					((ImageButton) convertView.findViewById(R.id.imgIndicator)).setImageResource(nStatus > 0 ? iIconGreen : R.drawable.zwave_pir);
				}else{
					((ImageButton) convertView.findViewById(R.id.imgIndicator)).setImageResource(nStatus > 0 ? iIconGreen : R.drawable.zwave_pir);
				}
			
				//For Shortcut
				((TextView)convertView.findViewById(R.id.zwaveinfo)).setTag(nPos);
				((TextView)convertView.findViewById(R.id.zwavefind)).setTag(nPos);
				((TextView)convertView.findViewById(R.id.zwavesetup)).setTag(nPos);
			
				((TextView)convertView.findViewById(R.id.zwaveinfo)).setOnTouchListener(new View.OnTouchListener() {
					// Acts only on ACTION_UP more than 1000 ms after the last accepted tap.
					// ACTION_DOWN returns true so the view keeps the gesture and later receives
					// the UP. The dialog shows connection (1 is Online, -1 Offline, anything else
					// Detecting), energy, on/off status and temperature.
					public boolean onTouch(View v, MotionEvent event) {			
						
						double dCurrentTime = System.currentTimeMillis();
						
						if (event.getAction() == MotionEvent.ACTION_UP && (dCurrentTime - m_dLastClickedTime) > 1000)
						{	
							m_dLastClickedTime = dCurrentTime;
							
							int nPos = Integer.parseInt(v.getTag().toString());
	
							if(nPos < mApp.m_ZWaveList.size()) {			
								String sTitle = mApp.m_ZWaveList.get(nPos).m_sName;
								
								String sConnTit = getResources().getString(R.string.ZWaveConnTit);
								String sConnection = (mApp.m_ZWaveList.get(nPos).m_nConnection == 1 ? "Online" : (mApp.m_ZWaveList.get(nPos).m_nConnection == -1 ? "Offline" : "Detecting"));
						
								String sEnergyTit = getResources().getString(R.string.ZWaveEnergyTit);
								// Energy from 0 to 100 shows as a percentage, 255 as "Detecting",
								// and any other value as "A.C"; for example 101 shows "A.C".
								boolean bEnergyisValid = (mApp.m_ZWaveList.get(nPos).m_nEnergy>= 0 && mApp.m_ZWaveList.get(nPos).m_nEnergy <= 100); 
								String sEnergy = (bEnergyisValid? Integer.toString(mApp.m_ZWaveList.get(nPos).m_nEnergy) + "%" : (mApp.m_ZWaveList.get(nPos).m_nEnergy == 255? "Detecting" : "A.C"));
								
								String sGenericTit = getResources().getString(R.string.ZWaveGenericTit);
								
								String sStatTit = getResources().getString(R.string.ZWaveStatusTit);
							
								// Temperatures from -255 to 255 are shown in Celsius and in
								// Fahrenheit. Fahrenheit is C × 1.8 + 32 truncated toward zero, so
								// 21 gives 69.8 and prints 69°F. Other values print "N/A".
								boolean bTemperatureIsValid = (mApp.m_ZWaveList.get(nPos).m_nTemperature >= -255 && mApp.m_ZWaveList.get(nPos).m_nTemperature <= 255);
								String sTemperature = (bTemperatureIsValid? Integer.toString(mApp.m_ZWaveList.get(nPos).m_nTemperature)+ '\u00B0' + "C / " + Integer.toString((int)(mApp.m_ZWaveList.get(nPos).m_nTemperature*1.8 + 32)) + '\u00B0' + "F": "N/A");
								String sTemperatureTit = getResources().getString(R.string.ZWaveTemperatureTit);
								
								String sStatus = (mApp.m_ZWaveList.get(nPos).m_nSwitch != -1)? Integer.toString(mApp.m_ZWaveList.get(nPos).m_nSwitch) : Integer.toString(mApp.m_ZWaveList.get(nPos).m_nAlarm);
							
								// Only a status of exactly 255 reads "On"; a level such as 50
								// reads "Off".
								String s = sStatus.equals("255") ? "On" : "Off";
								
								String sAllMessage = sConnTit + "\t: " + sConnection + "\n" +
										sEnergyTit + "\t: " + sEnergy + "\n" + 
										sStatTit + "\t: " + s + "\n" +
										sTemperatureTit + "\t: " + sTemperature + "\n";
								
								AlertDialog.Builder versionPopup = new AlertDialog.Builder(ICatchZWaveActivity.this);
								TextView vMsg = new TextView(ICatchZWaveActivity.this);
								vMsg.setText(sAllMessage);
								vMsg.setGravity(Gravity.LEFT);
								vMsg.setPadding(5, 5, 5, 5);
								versionPopup.setView(vMsg);
								versionPopup.setTitle(sTitle);
								versionPopup.setCancelable(true);
								AlertDialog vDialog = versionPopup.create();
								vDialog.setCanceledOnTouchOutside(true);
					
								vDialog.show();
							}
							return true;
						}else if (event.getAction() == MotionEvent.ACTION_DOWN) {
							return true;
						}
						return false;
					}
				});
			
				//Send a peripheral test to the device
				((TextView)convertView.findViewById(R.id.zwavefind)).setOnTouchListener(new View.OnTouchListener() {
					// Sends a PeripheralTest for this row's node ID with reply parsing, and
					// success reloads the list. It shares the one-second guard with the other
					// shortcuts.
					public boolean onTouch(View v, MotionEvent event) {
						double dCurrentTime = System.currentTimeMillis();
						if (event.getAction() == MotionEvent.ACTION_UP && (dCurrentTime - m_dLastClickedTime) > 1000) {
							m_dLastClickedTime = dCurrentTime;
							ShowWaitingDialog("Connecting...");
							int nPos = Integer.parseInt(v.getTag().toString());
							String sCommand = "<PeripheralTest NodeID='" + mApp.m_ZWaveList.get(nPos).m_nID + "'  />";
							new ICatchThreadZWaveDevice().execute(m_sHost, m_sPort, m_sAcc, m_sPwd, "", "SetCommand", sCommand, "true");
				        	return true;
						}else if (event.getAction() == MotionEvent.ACTION_DOWN) {
							return true;
						}
						return false;
					}
				});
			
				((TextView)convertView.findViewById(R.id.zwavesetup)).setOnTouchListener(new View.OnTouchListener() {
					// Requests actiongroup.xml, passing the row index as the option.
					// DoParseZWaveAuto then posts the trigger or sensor message that opens the
					// setup dialog.
					public boolean onTouch(View v, MotionEvent event) {
						// Ignore repeated clicks within one second
						double dCurrentTime = System.currentTimeMillis();
						if (event.getAction() == MotionEvent.ACTION_UP && (dCurrentTime - m_dLastClickedTime) > 1000) {
							m_dLastClickedTime = dCurrentTime;
							
							ShowWaitingDialog("Connecting...");
							new ICatchThreadZWaveDevice().execute(m_sHost, m_sPort, m_sAcc, m_sPwd, "", "GetMode", v.getTag().toString(), "");
						
				        	return true;
						}else if (event.getAction() == MotionEvent.ACTION_DOWN) {
							return true;
						}
						return false;
					}
				});
			}else{
				convertView = null;
			}
			return convertView;
		}
		
	}
	
	/**
	 * Carries one node's manual-control entry from DoParseZWaveAuto to ShowSetupPopUp. m_nTPos is
	 * the list index of the tapped row; the strings are the Node element's ID, NodeID, Enable and
	 * Status attributes, all null when no entry matched.
	 */
	public class ICatchZWaveNode
	{
	    public String m_sTDeviceID = new String();
	    public String m_sTNodeID = new String();
	    public String m_sTEnable = new String();
	    public int m_nTPos;
	    public String m_sTSwitch = new String();
	    
	    ICatchZWaveNode(int nPos, String sDeviceID, String sNodeID, String sEnable, String sSwitch){
	    	m_nTPos = nPos;
	    	m_sTDeviceID = sDeviceID;
	    	m_sTNodeID = sNodeID;
	    	m_sTEnable = sEnable;
	    	m_sTSwitch = sSwitch;
	    }
	}
	
	/**
	 * Runs one DVR request per execute call. The eight string arguments are host, port, account,
	 * password, user-agent name, action and two options, and the action selects one Do method.
	 * Every method posts XML to m_sURLCommand with Basic authentication and reports only by
	 * sending ZWAVE_* codes to mHandler; the Boolean result is always null. Each instance serves
	 * one run, since an AsyncTask executes once.
	 */
	class ICatchThreadZWaveDevice extends AsyncTask<String,Void,Boolean> {
		/**
		 * Used for both the connect and the read timeout of each connection, in milliseconds.
		 */
		public final int m_nTimeout = 25000;
		public final String m_sURLCommand = "/dvr/cmd";
		/**
		 * Filled by DoParseZWaveList and handed to the handler in the ZWAVE_INIT_SUCCESS message.
		 */
		List<ICatchStructZWaveCore> m_list;
		
		/**
		 * Returns false for an empty response. Otherwise it parses from just after the first
		 * "CDATA[" marker, skipping its six characters, and builds one ICatchStructZWaveCore per
		 * Device element. All whitespace is removed from Alias, so "Front Door" becomes
		 * "FrontDoor". A Device whose numeric attributes fail to parse is skipped and the rest are
		 * kept. The first closing DVR tag ends parsing with true, even when no device was found.
		 */
		private boolean DoParseZWaveList(String sZWaveList){
			try {
				
				m_list = new ArrayList<ICatchStructZWaveCore>();
				
				XmlPullParserFactory xmlparser = XmlPullParserFactory.newInstance();
				xmlparser.setNamespaceAware(true);
				XmlPullParser xpp = xmlparser.newPullParser();
			
				if(sZWaveList.equals(""))
					return false;
				else{
					//remove the unknown head from szwavelist
					String s = sZWaveList.substring(sZWaveList.indexOf("CDATA[")+6);
					xpp.setInput(new StringReader(s)); 

					ICatchStructZWaveCore aZWave;
					String sName;
					
					int eventType = xpp.getEventType();
			        while (eventType != XmlPullParser.END_DOCUMENT) {
			            if(eventType == XmlPullParser.START_DOCUMENT) {
			                Log.i("Start document ", "start");
			            } else if(eventType == XmlPullParser.END_DOCUMENT) {
			                Log.i("End document ", "end");
			            } else if(eventType == XmlPullParser.START_TAG) {
			                Log.i("Start tag ", xpp.getName());
			                String sToken = xpp.getName();
			                
			                if (sToken.compareTo("Device") == 0) {
			                	try {
				                	sName = new String(xpp.getAttributeValue(null, "Alias"));
				                	sName = sName.replaceAll("\\s+", "");
						        	
						        	aZWave = new ICatchStructZWaveCore(Integer.parseInt(xpp.getAttributeValue(null, "ID")), 
						        								       Integer.parseInt(xpp.getAttributeValue(null, "NodeID")),
						        								       xpp.getAttributeValue(null, "GenericType"),
						        								       xpp.getAttributeValue(null, "SpecificType"),
						        								       Integer.parseInt(xpp.getAttributeValue(null, "Energy")),
						        								       Integer.parseInt(xpp.getAttributeValue(null, "Connection")),
						        								       Integer.parseInt(xpp.getAttributeValue(null, "Alarm")),
						        								       Integer.parseInt(xpp.getAttributeValue(null, "Switch")),
						        								       Integer.parseInt(xpp.getAttributeValue(null, "Tamper")),
						        								       Integer.parseInt(xpp.getAttributeValue(null, "Temperature")),
						        								       sName);
				                	
				                	m_list.add(aZWave);
			                	}catch(Exception e){
			                		e.printStackTrace();
			                	}
			                }
			            } else if(eventType == XmlPullParser.END_TAG) {
			                Log.i("End tag ", xpp.getName());
			                
			                if(xpp.getName().equals("DVR")){
			                	return true;
			                }
			            } else if(eventType == XmlPullParser.TEXT) {
			                Log.i("Content ", xpp.getText());
			            }
			            eventType = xpp.next();
			        }
					return true;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			return false;
		}
		
		/**
		 * Returns true at the first start tag that is one of the six response names and has Return
		 * "0". A reply with none of these, with another Return value, or empty gives false. A
		 * matching tag without a Return attribute throws inside the try and also gives false.
		 */
		private boolean DoParseZWaveAddRemoveStatus(String sZWaveStatus){
			try {
				XmlPullParserFactory xmlparser = XmlPullParserFactory.newInstance();
				xmlparser.setNamespaceAware(true);
				XmlPullParser xpp = xmlparser.newPullParser();
			
				if(sZWaveStatus.equals(""))
					return false;
				else{
					xpp.setInput(new StringReader(sZWaveStatus));
					int eventType = xpp.getEventType();
				
			        while (eventType != XmlPullParser.END_DOCUMENT) {
			            if(eventType == XmlPullParser.START_DOCUMENT) {
			                Log.i("Start document ", "start");
			            } else if(eventType == XmlPullParser.END_DOCUMENT) {
			                Log.i("End document ", "end");
			            } else if(eventType == XmlPullParser.START_TAG) {
			                Log.i("Start tag ", xpp.getName());
			                String sToken = xpp.getName();
			                
			                if ((sToken.compareTo("AddPeripheralResponse") == 0 || 
			                	sToken.compareTo("RemovePeripheralResponse") == 0 ||
			                	sToken.compareTo("ForceRemovePeripheralResponse") == 0 ||
			                	sToken.compareTo("SetConfigurationResponse") == 0 ||
			                	sToken.compareTo("PeripheralTestResponse") == 0 ||
			                	sToken.compareTo("DisableAlarmModeDevResponse") == 0
			                	) && xpp.getAttributeValue(null, "Return").equals("0")) {
					        	return true;
			                }
			            } else if(eventType == XmlPullParser.END_TAG) {
			                Log.i("End tag ", xpp.getName());
			            } else if(eventType == XmlPullParser.TEXT) {
			                Log.i("Content ", xpp.getText());
			            }
			            eventType = xpp.next();
			        }
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			return false;
		}
		
		/**
		 * A GetZWaveCurrentModeResponse with Return "0" must come before any Config is read. A
		 * Config carrying SchemeID stores it and parsing goes on. One carrying ScenarioType
		 * instead stores the mode, asks the handler to update the spinner, and returns true. A
		 * Config with both attributes only sets the scheme. With no ScenarioType Config the result
		 * is false and no spinner update is sent.
		 */
		private boolean DoParseZWaveMode(String sZWaveStatus){
			try {
				XmlPullParserFactory xmlparser = XmlPullParserFactory.newInstance();
				xmlparser.setNamespaceAware(true);
				XmlPullParser xpp = xmlparser.newPullParser();
			
				if(sZWaveStatus.equals("")){
					return false;
				}else {
					xpp.setInput(new StringReader(sZWaveStatus));
					int eventType = xpp.getEventType();
					boolean bIsCorrectReturn = false;
				
			        while (eventType != XmlPullParser.END_DOCUMENT) {
			            if(eventType == XmlPullParser.START_DOCUMENT) {
			                Log.i("Start document ", "start");
			            } else if(eventType == XmlPullParser.END_DOCUMENT) {
			                Log.i("End document ", "end");
			            } else if(eventType == XmlPullParser.START_TAG) {
			                Log.i("Start tag ", xpp.getName());
			                String sToken = xpp.getName();
			                //GetZWaveCurrentModeResponse
			                if (sToken.compareTo("GetZWaveCurrentModeResponse") == 0 
			                		&& xpp.getAttributeValue(null, "Return").equals("0")) {
			                	bIsCorrectReturn = true;
			                }
			                
			                if (sToken.compareTo("Config") == 0 && bIsCorrectReturn) {
			                	//First Check the <Config SchemeID = ...       ScenarioType = ...>
			                	if(xpp.getAttributeValue(null, "SchemeID") != null){
			                		m_nSchemeID = Integer.parseInt(xpp.getAttributeValue(null, "SchemeID"));
				                }else if(xpp.getAttributeValue(null, "ScenarioType") != null){
				                	m_nCurrentMode = Integer.parseInt(xpp.getAttributeValue(null, "ScenarioType"));
				                	mHandler.sendEmptyMessage(ZWAVE_UPDATE_SPINNER);
				                	return true;
				                } 	
			                }
			            } else if(eventType == XmlPullParser.END_TAG) {
			                Log.i("End tag ", xpp.getName());
			            } else if(eventType == XmlPullParser.TEXT) {
			                Log.i("Content ", xpp.getText());
			            }
			            eventType = xpp.next();
			        }
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			return false;
		}
        
		/**
		 * Searches the manual section of actiongroup.xml for a Node whose NodeID equals the ID of
		 * the list entry at index sDeviceID; a match sends ZWAVE_DEVICE_IS_TRIGGER with that
		 * node's attributes. When a Manual or DVR end tag is reached without a match,
		 * ZWAVE_DEVICE_IS_SENSOR is sent with only the index. Parsing stops at the first such end
		 * tag either way. For example, row 4 holding node 7 matches Node NodeID='7'. An empty
		 * response sends nothing, and a parse error sends ZWAVE_INIT_FAILED.
		 */
		private void DoParseZWaveAuto(String sZWaveStat, String sDeviceID){
			try {
				XmlPullParserFactory xmlparser = XmlPullParserFactory.newInstance();
				xmlparser.setNamespaceAware(true);
				XmlPullParser xpp = xmlparser.newPullParser();
				
				if(!sZWaveStat.equals("")){
					String s = sZWaveStat.substring(sZWaveStat.indexOf("CDATA[")+6);
					xpp.setInput(new StringReader(s));
					int eventType = xpp.getEventType();
					
					String sStatus = "";
					boolean bFound = false;
		            while (eventType != XmlPullParser.END_DOCUMENT) {
		                if(eventType == XmlPullParser.START_DOCUMENT) {
		                    Log.i("Start document ", "start");
		                } else if(eventType == XmlPullParser.END_DOCUMENT) {
		                    Log.i("End document ", "end");
		                } else if(eventType == XmlPullParser.START_TAG) {
		                    Log.i("Start tag ", xpp.getName());
		                    String sToken = xpp.getName();

		                    // sStatus becomes "Manual" at the first Manual start tag, so only Node
		                    // elements after it are compared.
		                    if (sToken.compareTo("Manual") == 0) {
			                	sStatus = "Manual";
			                }else if (sToken.compareTo("Node") == 0 && sStatus.equals("Manual")) {
			                	//<Node ID='0' NodeID='1' Enable='False' Status='0'/>
			                	try {
				                	int nPos = Integer.parseInt(sDeviceID);
				                	String sID = new String(xpp.getAttributeValue(null, "NodeID"));
				                	
				                	String sNodeID = Integer.toString(mApp.m_ZWaveList.get(nPos).m_nID);
				                	if(sNodeID.equals(sID)){
				    					
				    					ICatchZWaveNode nodeActive = new ICatchZWaveNode(nPos, 
				            					       	       xpp.getAttributeValue(null, "ID"),
	                     					               sID,
	                     					               xpp.getAttributeValue(null, "Enable"),
	                     					               xpp.getAttributeValue(null, "Status"));
				    					Message msg = mHandler.obtainMessage();
										msg.what = ZWAVE_DEVICE_IS_TRIGGER;
										msg.obj = nodeActive;
										mHandler.sendMessage(msg);
				    					bFound = true;
				                	}
			                	}catch(Exception e){
			                		e.printStackTrace();
			                	}
			                }
		                } else if(eventType == XmlPullParser.END_TAG) {
		                    Log.i("End tag ", xpp.getName());
		                    if(xpp.getName().equals("DVR") || xpp.getName().equals("Manual")){
		                    	if(!bFound){
		                    		int nPos = Integer.parseInt(sDeviceID);
		                    		ICatchZWaveNode nodeActive = new ICatchZWaveNode(nPos, null, null, null, null);
		                    		Message msg = mHandler.obtainMessage();
		    						msg.what = ZWAVE_DEVICE_IS_SENSOR;
		    						msg.obj = nodeActive;
		    						mHandler.sendMessage(msg);
		                    	}
		                    	break;
		                    }
		                } else if(eventType == XmlPullParser.TEXT) {
		                    Log.i("Content ", xpp.getText());
		                }
		                eventType = xpp.next();
		        	}
				}
			}catch(Exception e){
				e.printStackTrace();
				mHandler.sendEmptyMessage(ZWAVE_INIT_FAILED);
			}
		}

		
		/**
		 * Requests peripherals.xml through GetConfiguration and turns the reply into the device
		 * list. Connection and stream errors are thrown to doInBackground, which sends
		 * ZWAVE_INIT_FAILED. A non-200 status or a failed parse sends the same code, and success
		 * sends ZWAVE_INIT_SUCCESS with m_list.
		 */
		private void DoZWaveInit(String sHost, int nPort, String sAcc, String sPass, String sAppName) throws Exception{
			String urlParameters = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>" +
								   "<DVR Platform='Hi3520'>" +
								   "<GetConfiguration File='peripherals.xml' />" +
								   " </DVR>";					
			String sAllMessage;
			URL url =  new URL("http://" + sHost + ":" + nPort + m_sURLCommand);//url connection from our device  

			// The Authorization header is "Basic " followed by the Base64 of "account:password".
			String sURL = sAcc + ":" + sPass ;
			byte[] encodedBytes = Base64.encodeBase64(sURL.getBytes());
			String encoding = new String(encodedBytes);
			
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			
			connection.setInstanceFollowRedirects(true);
			// setFollowRedirects is static and changes the default for every HttpURLConnection the
			// process opens afterwards.
			HttpURLConnection.setFollowRedirects(true);

			connection.setConnectTimeout(m_nTimeout);		 
			connection.setReadTimeout(m_nTimeout);
		 
			connection.setRequestMethod("POST");
		 
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);
		            
			connection.setRequestProperty("User-Agent", sAppName);
			connection.setRequestProperty("charset", "utf-8");
			connection.setRequestProperty("Authorization", "Basic " + encoding);
			connection.setRequestProperty ("Content-Disposition", "form-data; name='datafile'; filename='command.xml'");
			connection.setRequestProperty ("Content-Type", "text/xml");
			// writeBytes sends one byte per char, so the body must stay ASCII for this length to
			// match what is written.
			connection.setRequestProperty("Content-Length", "" + Integer.toString(urlParameters.getBytes().length));
		
			//Send request
			DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
			wr.writeBytes(urlParameters);
			wr.flush();
			wr.close();
			// getOutputStream has already opened the connection, so connect adds nothing here.
			connection.connect();
		
			int result = connection.getResponseCode();

			if(HttpURLConnection.HTTP_OK == result) {
				sAllMessage = GetResponseInString(connection.getInputStream());
	         
				connection.disconnect();
	         
				if(DoParseZWaveList(sAllMessage)){
					mHandler.sendMessage(mHandler.obtainMessage(ZWAVE_INIT_SUCCESS, m_list));
				}else{
					mHandler.sendEmptyMessage(ZWAVE_INIT_FAILED);
				}
			} else {
				mHandler.sendEmptyMessage(ZWAVE_INIT_FAILED);
				Log.e("Connection", "ICatchThreadCheckPlaybackVideo Result is not 200, Result code is " + result + " host = " + sHost);
			}
		}
		
		/**
		 * Sends the given command inside a DVR element and hands a 200 reply to DoParseZWaveMode.
		 * Failures are only logged and send no message, so m_nCurrentMode and m_nSchemeID keep
		 * their previous values and no spinner update happens.
		 */
		private void DoGetZWaveMode(String sHost, int nPort, String sAcc, String sPass, String sAppName, String sCommand){
			try{
				String urlParameters = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>" +
									   "<DVR Platform='Hi3520'>" + sCommand + "</DVR>";					
				String sAllMessage;
				URL url =  new URL("http://" + sHost + ":" + nPort + m_sURLCommand);//url connection from our device  
	
				String sURL = sAcc + ":" + sPass ;
				byte[] encodedBytes = Base64.encodeBase64(sURL.getBytes());
				String encoding = new String(encodedBytes);
				
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				
				connection.setInstanceFollowRedirects(true);
				HttpURLConnection.setFollowRedirects(true);

				connection.setConnectTimeout(m_nTimeout);		 
				connection.setReadTimeout(m_nTimeout);
			 
				connection.setRequestMethod("POST");
			 
				// This later call turns redirect following off again for this connection.
				connection.setInstanceFollowRedirects( false );
				connection.setUseCaches(false);
				connection.setDoOutput(true);
			            
				connection.setRequestProperty("User-Agent", sAppName);
				connection.setRequestProperty("charset", "utf-8");
				connection.setRequestProperty("Authorization", "Basic " + encoding);
				connection.setRequestProperty ("Content-Disposition", "form-data; name='datafile'; filename='command.xml'");
				connection.setRequestProperty ("Content-Type", "text/xml");
				connection.setRequestProperty("Content-Length", "" + Integer.toString(urlParameters.getBytes().length));
			
				//Send request
				DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
				wr.writeBytes(urlParameters);
				wr.flush();
				wr.close();
				connection.connect();
			
				int result = connection.getResponseCode();

				if(HttpURLConnection.HTTP_OK == result) {
					sAllMessage = GetResponseInString(connection.getInputStream());
		
					if(DoParseZWaveMode(sAllMessage)){
						Log.i(TAG, "Get Mode");
					}
				} 
			
				connection.disconnect();
			}catch(SocketTimeoutException e){
				Log.i(TAG, "Socket Exception");
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		/**
		 * Sends a command inside a DVR element. With sNeedUpdate "true", a 200 reply is parsed by
		 * DoParseZWaveAddRemoveStatus and success or failure is sent. With any other value, as
		 * used by the manual action and picker calls, a 200 reply sends nothing. A non-200 status,
		 * a timeout or any other error sends ZWAVE_OPERATION_FAILED in both cases.
		 */
		private void DoCommand(String sHost, int nPort, String sAcc, String sPass, String sAppName, String sCommand, String sNeedUpdate){
			try{
				String urlParameters = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>" +
									   "<DVR Platform='Hi3520'>" + sCommand + "</DVR>";					
				String sAllMessage;
				URL url =  new URL("http://" + sHost + ":" + nPort + m_sURLCommand);//url connection from our device  
	
				String sURL = sAcc + ":" + sPass ;
				byte[] encodedBytes = Base64.encodeBase64(sURL.getBytes());
				String encoding = new String(encodedBytes);
				
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				
				connection.setInstanceFollowRedirects(true);
				HttpURLConnection.setFollowRedirects(true);

				connection.setConnectTimeout(m_nTimeout);		 
				connection.setReadTimeout(m_nTimeout);
			 
				connection.setRequestMethod("POST");
			 
				connection.setInstanceFollowRedirects( false );
				connection.setUseCaches(false);
				connection.setDoOutput(true);
			            
				connection.setRequestProperty("User-Agent", sAppName);
				connection.setRequestProperty("charset", "utf-8");
				connection.setRequestProperty("Authorization", "Basic " + encoding);
				connection.setRequestProperty ("Content-Disposition", "form-data; name='datafile'; filename='command.xml'");
				connection.setRequestProperty ("Content-Type", "text/xml");
				connection.setRequestProperty("Content-Length", "" + Integer.toString(urlParameters.getBytes().length));
			
				//Send request
				DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
				wr.writeBytes(urlParameters);
				wr.flush();
				wr.close();
				connection.connect();
			
				int result = connection.getResponseCode();

				if(HttpURLConnection.HTTP_OK == result) {
					if(sNeedUpdate.equals("true")){
						sAllMessage = GetResponseInString(connection.getInputStream());
					
						if(DoParseZWaveAddRemoveStatus(sAllMessage)){
							mHandler.sendEmptyMessage(ZWAVE_OPERATION_SUCCESS);
						}else{
							mHandler.sendEmptyMessage(ZWAVE_OPERATION_FAILED);
						}
					}
					
					connection.disconnect();
				}else{
					mHandler.sendEmptyMessage(ZWAVE_OPERATION_FAILED);
				}
			}catch(SocketTimeoutException e){
				Log.i(TAG, "Socket Exception");
				mHandler.sendEmptyMessage(ZWAVE_OPERATION_FAILED);
			}catch(Exception e){
				e.printStackTrace();
				mHandler.sendEmptyMessage(ZWAVE_OPERATION_FAILED);
			}
		}
		
		/**
		 * Fetches actiongroup.xml and hands the reply and row index to DoParseZWaveAuto. A non-200
		 * status or any error sends ZWAVE_INIT_FAILED, so the setup path reports "INIT FAILED" on
		 * failure.
		 */
		private void DoGetZWaveAuto(String sHost, int nPort, String sAcc, String sPass, String sAppName, String sDeviceID) throws Exception{
			try{
				String urlParameters = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>" +
									   "<DVR Platform='Hi3520'>" +
									   "<GetConfiguration File='actiongroup.xml' />" +
									   " </DVR>";					
				String sAllMessage;
				URL url =  new URL("http://" + sHost + ":" + nPort + m_sURLCommand);//url connection from our device  

				String sURL = sAcc + ":" + sPass ;
				byte[] encodedBytes = Base64.encodeBase64(sURL.getBytes());
				String encoding = new String(encodedBytes);
				
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				
				connection.setInstanceFollowRedirects(true);
				HttpURLConnection.setFollowRedirects(true);

				connection.setConnectTimeout(m_nTimeout);		 
				connection.setReadTimeout(m_nTimeout);
			 
				connection.setRequestMethod("POST");
			 
				connection.setUseCaches(false);
				connection.setDoInput(true);
				connection.setDoOutput(true);
			            
				connection.setRequestProperty("User-Agent", sAppName);
				connection.setRequestProperty("charset", "utf-8");
				connection.setRequestProperty("Authorization", "Basic " + encoding);
				connection.setRequestProperty ("Content-Disposition", "form-data; name='datafile'; filename='command.xml'");
				connection.setRequestProperty ("Content-Type", "text/xml");
				connection.setRequestProperty("Content-Length", "" + Integer.toString(urlParameters.getBytes().length));
			
				//Send request
				DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
				wr.writeBytes(urlParameters);
				wr.flush();
				wr.close();
				connection.connect();
			
				int result = connection.getResponseCode();

				if(HttpURLConnection.HTTP_OK == result) {
					sAllMessage = GetResponseInString(connection.getInputStream());
		         
					connection.disconnect();
		     		
					DoParseZWaveAuto(sAllMessage, sDeviceID);
				} else {
					mHandler.sendEmptyMessage(ZWAVE_INIT_FAILED);
					Log.e("Connection", "ICatchThreadCheckPlaybackVideo Result is not 200, Result code is " + result + " host = " + sHost);
				}
			}catch(Exception e){
			
				e.printStackTrace();
				mHandler.sendEmptyMessage(ZWAVE_INIT_FAILED);
			}
		}
		
		/**
		 * Wraps the command in a whole embedded document inside a CDATA section of a
		 * SetConfiguration for actiongroup.xml. A 200 reply is read but not examined and sends
		 * nothing; errors and other statuses send ZWAVE_OPERATION_FAILED.
		 */
		private void DoSetZWaveAuto(String sHost, int nPort, String sAcc, String sPass, String sAppName, String sCommand) throws Exception{
			try{
				String urlParameters = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>" +
									   " <DVR Platform='Hi3520'>" +
									   " <SetConfiguration File='actiongroup.xml'><![CDATA[<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>" +
									   "<DVR Platform='Hi3520'>" + sCommand + "</DVR>]]></SetConfiguration>" +
									   "</DVR>";					
				String sAllMessage;
				URL url =  new URL("http://" + sHost + ":" + nPort + m_sURLCommand);//url connection from our device  
	
				String sURL = sAcc + ":" + sPass ;
				byte[] encodedBytes = Base64.encodeBase64(sURL.getBytes());
				String encoding = new String(encodedBytes);
				
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				
				connection.setInstanceFollowRedirects(true);
				HttpURLConnection.setFollowRedirects(true);

				connection.setConnectTimeout(m_nTimeout);		 
				connection.setReadTimeout(m_nTimeout);
			 
				connection.setRequestMethod("POST");
			 
				connection.setInstanceFollowRedirects( false );
				connection.setUseCaches(false);
				connection.setDoOutput(true);
			            
				connection.setRequestProperty("User-Agent", sAppName);
				connection.setRequestProperty("charset", "utf-8");
				connection.setRequestProperty("Authorization", "Basic " + encoding);
				connection.setRequestProperty ("Content-Disposition", "form-data; name='datafile'; filename='command.xml'");
				connection.setRequestProperty ("Content-Type", "text/xml");
				connection.setRequestProperty("Content-Length", "" + Integer.toString(urlParameters.getBytes().length));
			
				//Send request
				DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
				wr.writeBytes(urlParameters);
				wr.flush();
				wr.close();
				connection.connect();
			
				int result = connection.getResponseCode();

				if(HttpURLConnection.HTTP_OK == result) {
					sAllMessage = GetResponseInString(connection.getInputStream());
		         
		     		//No need to update
				}else{
					mHandler.sendEmptyMessage(ZWAVE_OPERATION_FAILED);
				}
			}catch(SocketTimeoutException e){
				Log.i(TAG, "Socket Exception");
				mHandler.sendEmptyMessage(ZWAVE_OPERATION_FAILED);
			}catch(Exception e){
				e.printStackTrace();
				mHandler.sendEmptyMessage(ZWAVE_OPERATION_FAILED);
			}
		}
		
		/**
		 * Puts the Device element inside Peripherals in an embedded document written to
		 * peripherals.xml. The reply must contain SetConfigurationResponse with Return "0" for
		 * ZWAVE_OPERATION_SUCCESS, which reloads the list with the new name.
		 */
		private void DoSetName(String sHost, int nPort, String sAcc, String sPass, String sAppName, String sCommand) throws Exception{
			try{
				
				String urlParameters = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>" +
									   " <DVR Platform='Hi3520'>" +
									   " <SetConfiguration File='peripherals.xml'><![CDATA[<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>" +
									   "<DVR Platform='Hi3520'> <Peripherals> " + sCommand + "</Peripherals></DVR>]]></SetConfiguration>" +
									   "</DVR>";					
				String sAllMessage;
				URL url =  new URL("http://" + sHost + ":" + nPort + m_sURLCommand);//url connection from our device  
	
				String sURL = sAcc + ":" + sPass ;
				byte[] encodedBytes = Base64.encodeBase64(sURL.getBytes());
				String encoding = new String(encodedBytes);
				
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				
				connection.setInstanceFollowRedirects(true);
				HttpURLConnection.setFollowRedirects(true);

				connection.setConnectTimeout(m_nTimeout);		 
				connection.setReadTimeout(m_nTimeout);
			 
				connection.setRequestMethod("POST");
			 
				connection.setInstanceFollowRedirects( false );
				connection.setUseCaches(false);
				connection.setDoOutput(true);
			            
				connection.setRequestProperty("User-Agent", sAppName);
				connection.setRequestProperty("charset", "utf-8");
				connection.setRequestProperty("Authorization", "Basic " + encoding);
				connection.setRequestProperty ("Content-Disposition", "form-data; name='datafile'; filename='command.xml'");
				connection.setRequestProperty ("Content-Type", "text/xml");
				connection.setRequestProperty("Content-Length", "" + Integer.toString(urlParameters.getBytes().length));
			
				//Send request
				DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
				wr.writeBytes(urlParameters);
				wr.flush();
				wr.close();
				connection.connect();
			
				int result = connection.getResponseCode();

				if(HttpURLConnection.HTTP_OK == result) {
					sAllMessage = GetResponseInString(connection.getInputStream());
		         
					if(DoParseZWaveAddRemoveStatus(sAllMessage)){
						mHandler.sendEmptyMessage(ZWAVE_OPERATION_SUCCESS);
					}else{
						mHandler.sendEmptyMessage(ZWAVE_OPERATION_FAILED);
					}
				}else {
					mHandler.sendEmptyMessage(ZWAVE_OPERATION_FAILED);
				}
			}catch(SocketTimeoutException e){
				Log.i(TAG, "Socket Exception");
				mHandler.sendEmptyMessage(ZWAVE_OPERATION_FAILED);
			}catch(Exception e){
				e.printStackTrace();
				mHandler.sendEmptyMessage(ZWAVE_OPERATION_FAILED);
			}
		}
		
		/**
		 * Writes system.xml first. Only if that returned 200 and a scheme command was given does
		 * it write schemes.xml over a second connection. The message sent reflects the last
		 * request made, so position 0 depends only on system.xml, and a failed schemes.xml write
		 * reports failure even after system.xml succeeded. Success reloads the list through
		 * ZWAVE_OPERATION_SUCCESS.
		 */
		private void DoSetZWaveMode(String sHost, int nPort, String sAcc, String sPass, String sAppName, String sSystemCommand, String sSchemeCommand) throws Exception{
			try{
				String urlParameters = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>" +
									   " <DVR Platform='Hi3520'>" +
									   " <SetConfiguration File='system.xml'><![CDATA[<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>" +
									   "<DVR Platform='Hi3520'>" + sSystemCommand + "</DVR>]]></SetConfiguration>" +
									   "</DVR>";					
				String sAllMessage;
				URL url =  new URL("http://" + sHost + ":" + nPort + m_sURLCommand);//url connection from our device  
	
				String sURL = sAcc + ":" + sPass ;
				byte[] encodedBytes = Base64.encodeBase64(sURL.getBytes());
				String encoding = new String(encodedBytes);
				
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				
				connection.setInstanceFollowRedirects(true);
				HttpURLConnection.setFollowRedirects(true);

				connection.setConnectTimeout(m_nTimeout);		 
				connection.setReadTimeout(m_nTimeout);
			 
				connection.setRequestMethod("POST");
			 
				connection.setInstanceFollowRedirects( false );
				connection.setUseCaches(false);
				connection.setDoOutput(true);
			            
				connection.setRequestProperty("User-Agent", sAppName);
				connection.setRequestProperty("charset", "utf-8");
				connection.setRequestProperty("Authorization", "Basic " + encoding);
				connection.setRequestProperty ("Content-Disposition", "form-data; name='datafile'; filename='command.xml'");
				connection.setRequestProperty ("Content-Type", "text/xml");
				connection.setRequestProperty("Content-Length", "" + Integer.toString(urlParameters.getBytes().length));
			
				//Send request
				DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
				wr.writeBytes(urlParameters);
				wr.flush();
				wr.close();
				connection.connect();
			
				int result = connection.getResponseCode();

				if(HttpURLConnection.HTTP_OK == result) {
					sAllMessage = GetResponseInString(connection.getInputStream());
		         
					if(sSchemeCommand != null){
						urlParameters = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>" +
								   		" <DVR Platform='Hi3520'>" +
								   		" <SetConfiguration File='schemes.xml'><![CDATA[<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>" +
								   		"<DVR Platform='Hi3520'>" + sSchemeCommand + "</DVR>]]></SetConfiguration>" +
								   		"</DVR>";					
						
						url =  new URL("http://" + sHost + ":" + nPort + m_sURLCommand);//url connection from our device  
		
						sURL = sAcc + ":" + sPass ;
						encodedBytes = Base64.encodeBase64(sURL.getBytes());
						encoding = new String(encodedBytes);
					
						connection = (HttpURLConnection) url.openConnection();
					
						connection.setInstanceFollowRedirects(true);
						HttpURLConnection.setFollowRedirects(true);

						connection.setConnectTimeout(m_nTimeout);		 
						connection.setReadTimeout(m_nTimeout);
					 
						connection.setRequestMethod("POST");
					 
						connection.setInstanceFollowRedirects( false );
						connection.setUseCaches(false);
						connection.setDoOutput(true);
					            
						connection.setRequestProperty("User-Agent", sAppName);
						connection.setRequestProperty("charset", "utf-8");
						connection.setRequestProperty("Authorization", "Basic " + encoding);
						connection.setRequestProperty ("Content-Disposition", "form-data; name='datafile'; filename='command.xml'");
						connection.setRequestProperty ("Content-Type", "text/xml");
						connection.setRequestProperty("Content-Length", "" + Integer.toString(urlParameters.getBytes().length));
					
						//Send request
						wr = new DataOutputStream(connection.getOutputStream());
						wr.writeBytes(urlParameters);
						wr.flush();
						wr.close();
						connection.connect();
					
						result = connection.getResponseCode();

						if(HttpURLConnection.HTTP_OK == result) {
							sAllMessage = GetResponseInString(connection.getInputStream());
						}
					}
				}
			
				mHandler.sendEmptyMessage(HttpURLConnection.HTTP_OK == result ? ZWAVE_OPERATION_SUCCESS : ZWAVE_OPERATION_FAILED);
			}catch(SocketTimeoutException e){
				Log.i(TAG, "Socket Exception");
				mHandler.sendEmptyMessage(ZWAVE_OPERATION_FAILED);
			}catch(Exception e){
				e.printStackTrace();
				mHandler.sendEmptyMessage(ZWAVE_OPERATION_FAILED);
			}
		}
		
		@Override
        protected Boolean doInBackground(String ... sIndex){
			try {
				String sHost = sIndex[0];
				int nPort = Integer.parseInt(sIndex[1]);
				String sAcc = sIndex[2];
				String sPass = sIndex[3];
				String sAppName = sIndex[4];
				String sAction = sIndex[5];
				String sOption = sIndex[6];
				String sOption2 = sIndex[7];
				
				m_bMutex = true;
				
				if(sAction.equals("ZWaveInit")){
					DoZWaveInit(sHost, nPort, sAcc, sPass, sAppName);
				}else if(sAction.equals("GetMode")){
					DoGetZWaveAuto(sHost, nPort, sAcc, sPass, sAppName, sOption);
				}else if(sAction.equals("SetMode")){
					DoSetZWaveAuto(sHost, nPort, sAcc, sPass, sAppName, sOption);
				}else if(sAction.equals("SetCommand")){
					// The second option is lower-cased, so "True" also turns on reply parsing in
					// DoCommand.
					DoCommand(sHost, nPort, sAcc, sPass, sAppName, sOption, sOption2.toLowerCase(getResources().getConfiguration().locale));
				}else if(sAction.equals("SetName")){
					DoSetName(sHost, nPort, sAcc, sPass, sAppName, sOption);
				}else if(sAction.equals("GetZWaveMode")){
					DoGetZWaveMode(sHost, nPort, sAcc, sPass, sAppName, sOption);
				}else if(sAction.equals("SetZWaveMode")){
					DoSetZWaveMode(sHost, nPort, sAcc, sPass, sAppName, sOption, sOption2);
				}
				
			} catch(Exception e) {
				Log.e("Connection", "ICatchThreadCheckPlaybackVideo socket error2");
				e.printStackTrace();
				mHandler.sendEmptyMessage(ZWAVE_INIT_FAILED);
			}
			m_bMutex = false;
			return null;
		}
		
		/**
		 * Joins lines with "\n" until the end of the stream or a line equal to "--myboundary",
		 * which is dropped along with everything after it; lines "A", "B", "--myboundary", "C"
		 * give "A\nB\n". A reply whose first line is the boundary gives an empty string, which the
		 * list, status and mode parsers treat as failure and DoParseZWaveAuto ignores. Both the
		 * reader and the stream are closed.
		 */
		private String GetResponseInString(InputStream content) throws Exception{
	    	 
			 String line;
			 StringBuilder sbEverything = new StringBuilder();
			 BufferedReader in = new BufferedReader(new InputStreamReader(content));
	    	 
	    	 line = in.readLine();
	    	 while (line != null && !line.equals("--myboundary") ){
	    		 try {
	    			 sbEverything.append(line + "\n");	
	    			 line = in.readLine();	
	    			 if(null != line && line.equals("--myboundary"))
	 		    	 	break;
	    		 }catch(IOException e){
	    			 e.printStackTrace();
	    			 throw e;
	    		 }
	    	 }
	    	 
	    	 content.close();
	    	 in.close();
	    	 
	    	 return sbEverything.toString();
		}
	}
	
}
