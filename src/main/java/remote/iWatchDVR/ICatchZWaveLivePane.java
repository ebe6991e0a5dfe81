/*
 * Builds a scrollable list of the nodes in mApp.m_ZWaveList and sends each value the user picks to
 * a DVR as XML over HTTP POST. Each node gets a toggle, or a number picker with a range of 0 to
 * 99. A user change first starts a "GetMode" task that fetches actiongroup.xml. The matching node
 * comes back through mHandler to DoSetUIValue. That method either sends the action at once
 * ("SetCommand"), or first asks the user, enables the node in the Manual group and then sends it
 * ("SetMode"). The fields m_sNodeID, m_sStatus, m_nDimmerNewVal, m_tb and m_np carry the pending
 * change between these steps. SetApplication and then SlidingPaneZWaveSupported must run before
 * any list is built.
 */
package remote.iWatchDVR;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SlidingPaneLayout.LayoutParams;
import android.util.Log;
import android.view.Gravity;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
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

import org.apache.commons.codec.binary.Base64;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ICatchZWaveLivePane extends Fragment {
	public static final String TAG = "__ICatchZWaveLivePane__"; 
	public View m_v = null;
	RemoteDVRApplication mApp = null;
	public String m_sHost = new String();
	public String m_sPort = new String();
	public String m_sAcc = new String();
	public String m_sPwd = new String();
	/**
	 * Current or pending value of the node being handled, as a decimal string. Toggles treat "255"
	 * as on and anything else as off. refreshList overwrites it for every row, and each click or
	 * picker change overwrites it again.
	 */
	public String m_sStatus = new String();
	public String m_sNodeID = new String();
	public int m_nDimmerNewVal = 0;
	/**
	 * Set by the picker listeners and by doInBackground, and cleared when doInBackground finishes.
	 * While it is true, a further picker change is reverted instead of sending a second request.
	 */
	public boolean m_bMutex = false;
	ToggleButton m_tb;
	NumberPicker m_np;
	Context m_context;
	protected Handler mHandler;
	/**
	 * Codes the background task posts to mHandler. With ZWAVE_GETMODE_OK, msg.obj holds the
	 * matched ICatchZWaveNode.
	 */
	protected final static int ZWAVE_GETMODE_OK = 0x0901;
	protected final static int ZWAVE_GETMODE_FAIL = 0x0902;
	protected final static int ZWAVE_OPERATION_SUCCESS = 0x0903;
	protected final static int ZWAVE_OPERATION_FAILED = 0x0904;
	/**
	 * A single progress dialog that is reused. DissmissWaitingDialog dereferences it, so
	 * ShowWaitingDialog must have created it first.
	 */
	AlertDialog m_waitDialog;
	
	/**
	 * Collects the TextViews found inside every picker. It is never cleared, so each refreshList
	 * adds more entries and setupEditorListener rebinds all of them.
	 */
	private List<TextView> mTargets = new ArrayList<TextView>();

	@Override
public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // The Handler is created on the thread that runs onCreate, the main thread. Messages
	    // posted from doInBackground therefore run handleMessage where UI calls are allowed.
	    InitializeAndHandleMessage();
	}
	
	@SuppressWarnings("rawtypes")
	private void findTextViews(ViewGroup parent,NumberPicker tag) {
		int count = parent.getChildCount();
		for( int i = 0; i < count; i++ ) {
			View child = parent.getChildAt(i);
			if( child instanceof ViewGroup) {
				findTextViews( (ViewGroup)child,tag );
			} else if( child instanceof TextView) {
				child.setTag(tag);
				mTargets.add( (TextView)child );
			}
		}
	}

	/**
	 * When the user presses Done while typing into a picker's text field, this starts the same
	 * GetMode round trip as scrolling the picker. Empty text is sent as 0. It returns false, so
	 * the event is not consumed and the default handling still runs.
	 */
	private OnEditorActionListener mListener = new OnEditorActionListener() {
		@SuppressWarnings("unchecked")
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if(actionId == EditorInfo.IME_ACTION_DONE) {
				NumberPicker picker = (NumberPicker) v.getTag();
				if( !m_bMutex ) {
					m_bMutex = true;
					Integer nPos = (Integer) picker.getTag();
					// The picker's tag is the row's index in m_ZWaveList. The node's m_nID at that
					// index is the NodeID used in the XML commands.
					m_sNodeID = Integer.toString( mApp.m_ZWaveList.get(nPos).m_nID );
					m_sStatus = Integer.toString( 0 );
					String s = v.getText().toString().equals("") ? "0" : v.getText().toString();
					m_nDimmerNewVal = Integer.parseInt(s);
			  		ShowWaitingDialog("Waiting..");
					// Parameters in order: host, port, account, password, app name, action, option
					// (the index, which DoGetZWaveAuto reads as the device position), option2,
					// option3 (the index again) and option4 (the new value).
					new ICatchThreadZWaveDevice().execute(m_sHost, m_sPort, m_sAcc, m_sPwd, "", "GetMode", picker.getTag().toString(), "", Integer.toString(nPos),Integer.toString(m_nDimmerNewVal));
				}
				// m_np is set even when the mutex blocked the request, so the "No" branch in
				// DoSetUIValue can reset the most recent picker.
				m_np = picker;
			}
			return false;
		}
	};	
	
	private void setupEditorListener() {
		int count = mTargets.size();
		for( int i = 0; i < count; i++ ) {
			TextView target = mTargets.get(i);
			target.setOnEditorActionListener(mListener);
		}
	}
	
	/**
	 * Maps each background result code to a UI reaction: update the node, show a failure alert, or
	 * just close the progress dialog.
	 */
	public void InitializeAndHandleMessage(){
		mHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case ZWAVE_GETMODE_OK:
					Log.i(TAG, "GET MODE OK");
					DoSetUIValue(msg.obj,false);
					break;
				case ZWAVE_GETMODE_FAIL:
					Log.i(TAG, "GET MODE FAIL");
					DissmissWaitingDialog();
					AlertWithOneButton("Command Failed","OK");
					break;
				case ZWAVE_OPERATION_SUCCESS:
					Log.i(TAG, "ZWAVE_OPERATION_SUCCESS");
					DissmissWaitingDialog();
					break;
				case ZWAVE_OPERATION_FAILED:
					Log.w(TAG, "Operation FAILED");
					DissmissWaitingDialog();
					AlertWithOneButton("Operation FAILED","OK");
					break;
				}
				return true;
			}
		});
	}
	
	/**
	 * Handles the node matched by DoParseZWaveAuto. If its Enable attribute is "True", the action
	 * is sent at once. Otherwise the user is asked whether to switch the node to manual. For a
	 * toggle with m_sStatus "255", the value sent is "0".
	 */
	private void DoSetUIValue(Object obj,boolean bIsSensor){
		DissmissWaitingDialog();
		ICatchZWaveNode nodeActive = (ICatchZWaveNode) obj;
		final int nDevID = nodeActive.m_nTPos;
		if(nodeActive.m_sTEnable.equals("True")){
			if( mApp.ZWaveIsOutputTB( mApp.m_ZWaveList.get(nodeActive.m_nTPos) ) ){
				// The click stored the value the node had before, so the toggle sends its inverse:
				// "255" becomes "0", and any other value becomes "255".
				m_sStatus = m_sStatus.equals("255") ? "0" : "255";
			}else{
				m_sStatus = Integer.toString(m_nDimmerNewVal);
			}
			String sCommand = "<ManualNodeAction NodeID='"+m_sNodeID+"' Action='"+m_sStatus+"'/>";
			// option2 is empty, so DoCommand does not parse the reply. HTTP 200 alone leads to
			// ZWAVE_OPERATION_SUCCESS and updates the cached value at index m_nTPos.
			new ICatchThreadZWaveDevice().execute(m_sHost, m_sPort, m_sAcc, m_sPwd, "","SetCommand",sCommand,"",Integer.toString(nodeActive.m_nTPos),m_sStatus);
		}else{
			// Without a context, no dialog is shown and nothing is sent. The progress dialog has
			// already been closed above.
			if (m_context != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
				String sAlert = "This node is on auto mode, if you change the status, it will automatically become manual mode, are you sure?";
				String sYes = "Yes";
				String sNo = "No";
				builder.setMessage(sAlert).setCancelable(false)
					.setPositiveButton(sYes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The progress dialog was closed at the top of DoSetUIValue, so a new
							// one is needed for the two requests that follow.
							ShowWaitingDialog("Connecting");
							// sCommand enables the node inside the Manual group and is sent first.
							// sCommandOnOff, the actual value, is sent afterwards by
							// DoSetZWaveAuto through DoCommand.
							String sCommand = "<Groups> <Manual> <Node NodeID='" + m_sNodeID + "' Enable='True'/></Manual></Groups>";
							if( mApp.ZWaveIsOutputTB( mApp.m_ZWaveList.get(nDevID) ) ){
								m_sStatus = m_sStatus.equals("255") ? "0" : "255";
							}else{
								m_sStatus = Integer.toString(m_nDimmerNewVal);
							}
							String sCommandOnOff = "<ManualNodeAction NodeID='"+m_sNodeID+"' Action='"+m_sStatus+"'/>";
							new ICatchThreadZWaveDevice().execute(m_sHost, m_sPort, m_sAcc, m_sPwd, "","SetMode",sCommand,sCommandOnOff,Integer.toString(nDevID),m_sStatus);
						}
					}).setNegativeButton(sNo, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// "No" restores the control from the cached list. A picker gets
							// m_nSwitch, or m_nAlarm when m_nSwitch is -1. A toggle is restored
							// from m_sStatus, which this branch left at the value from before the
							// click.
							if( !mApp.ZWaveIsOutputTB( mApp.m_ZWaveList.get(nDevID) ) ){
								m_np.setValue(mApp.m_ZWaveList.get(nDevID).m_nSwitch != -1 ? mApp.m_ZWaveList.get(nDevID).m_nSwitch : mApp.m_ZWaveList.get(nDevID).m_nAlarm);
							}else if(m_sStatus.equals("255")){
								m_tb.setChecked(true);
							}else{
								m_tb.setChecked(false);
							}
			                dialog.cancel();
						}
					});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}
	
	/**
	 * Shows a modal message with one button that closes it. Nothing is shown while m_context is
	 * null.
	 */
	private void AlertWithOneButton(String sAlert,String sYes) {
		if (m_context != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
			builder.setMessage(sAlert).setCancelable(false)
					.setPositiveButton(sYes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
	   	// The same view object is returned again on re-creation. A view can have only one parent,
	   	// so it is detached from its old parent first; otherwise adding it again would throw.
	   	if (m_v != null) { 
	        	// Remove the previous layout from its parent before inflating again 
	        	ViewGroup parent = (ViewGroup) m_v.getParent(); 
	        	if (parent != null){ 
	            		parent.removeView(m_v); 
	        	} 
	    } 
	   	try { 
	   		// If inflation fails, m_v keeps its previous value, which may be null.
	   		m_v = inflater.inflate(R.layout.zwave_pane, container, false); 
	   	} catch (InflateException e) { 
	        	e.printStackTrace(); 
	    } 
   
	    return m_v;
	}
	@Override 
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) { 
		super.onCreateOptionsMenu(menu, inflater); 
	} 
	/**
	 * Sets the pane width and keeps the current height. The call is ignored before layout, while
	 * the height is still 0, and when width is not positive.
	 */
	public void changeWidth(int width) { 
		if (m_v != null) { 
	   		if (width > 0 && m_v.getHeight() > 0) { 
	        		LayoutParams layoutParams = new LayoutParams(width, m_v.getHeight()); 
	        		m_v.setLayoutParams(layoutParams); 
	   		} 
	   	} 
	} 
	public void changeMarginLeft(float leftMargin) { 
		if (m_v != null) { 
	   		if (m_v.getWidth() > 0 && m_v.getHeight() > 0) { 
	        		LayoutParams layoutParams = new LayoutParams(m_v.getWidth(), m_v.getHeight()); 
	        		// leftMargin is a fraction of the current width: a width of 400 and 0.25 give
	        		// a left margin of 100 pixels.
	        		layoutParams.setMargins((int) (m_v.getWidth() * (leftMargin)), 0, 0, 0); 
	        		m_v.setLayoutParams(layoutParams); 
	   		} 
	   	} 
	} 
	/**
	 * Supplies the application object and connection values that every request uses.
	 * SlidingPaneZWaveSupported does nothing until mApp is set here.
	 */
	public void SetApplication(RemoteDVRApplication App,String sHost,String sPort,
						String sAcc,String sPwd){
		mApp = App;
		m_sHost = sHost;
		m_sPort = sPort;
		m_sAcc = sAcc;
		m_sPwd = sPwd;
	}
	/**
	 * Builds a non-cancelable progress dialog only when none is showing. Repeated calls do not
	 * stack dialogs, and the first title stays.
	 */
	private void ShowWaitingDialog(String sTitle) {
			if (m_context != null) {
				if (m_waitDialog == null || m_waitDialog.isShowing() == false) {
					AlertDialog.Builder loadingPopup = new AlertDialog.Builder(m_context);
					ProgressBar progressUI = new ProgressBar(m_context);
					progressUI.setPadding(5, 5, 5, 5);
					loadingPopup.setView(progressUI);
					loadingPopup.setTitle(sTitle);
					loadingPopup.setCancelable(false);
					m_waitDialog = loadingPopup.create();
					m_waitDialog.setCanceledOnTouchOutside(false);
					m_waitDialog.show();
				}
			}
		}
	private void DissmissWaitingDialog(){
		if (m_waitDialog.isShowing()) {
			m_waitDialog.cancel();
		}
	}
	
	/**
	 * Rebuilds the list from scratch inside the ZWaveList container: a ScrollView holding a
	 * vertical LinearLayout. Each node that passes ZWaveIsTrigger gets a name label plus a toggle
	 * or a picker. Every control's tag is its index in m_ZWaveList, so the list order must not
	 * change while a request is pending.
	 */
	public void refreshList(){
		if(m_context != null){
			RelativeLayout rl = (RelativeLayout) getView().findViewById(R.id.ZWaveList);
			rl.removeAllViews();
			ScrollView sv = new ScrollView(m_context);
			sv.setLayoutParams(new LayoutParams(
		            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		    final LinearLayout ll = new LinearLayout(m_context);
		    ll.setLayoutParams(new LayoutParams(
		            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		    ll.setOrientation(LinearLayout.VERTICAL);
		    sv.addView(ll);
		    for(int count = 0; count < mApp.m_ZWaveList.size(); count++){
		    	if( mApp.ZWaveIsTrigger( mApp.m_ZWaveList.get(count) ) ){
				    final TextView tv = new TextView(m_context);
				    LinearLayout.LayoutParams tvparams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
				    tvparams.weight = 1;
				    tvparams.gravity = Gravity.CENTER;
				    tvparams.topMargin = 10;
				    tv.setLayoutParams(tvparams);
				    tv.setGravity(Gravity.CENTER);
				    tv.setText(mApp.m_ZWaveList.get(count).m_sName);
				    ll.addView(tv);
				    if( mApp.ZWaveIsOutputTB( mApp.m_ZWaveList.get(count) ) ){
					    ToggleButton tb = new ToggleButton(m_context);
					    LinearLayout.LayoutParams bparams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
					    bparams.weight = 1;
					    bparams.gravity = Gravity.CENTER;
					    tb.setLayoutParams(bparams);
					    tb.setTag(Integer.valueOf(count));
					    // A row's current value is m_nSwitch, or m_nAlarm when m_nSwitch is -1.
					    // The same rule is used on click and in the "No" branch.
					    m_sStatus = mApp.m_ZWaveList.get(count).m_nSwitch != -1 ? Integer.toString(mApp.m_ZWaveList.get(count).m_nSwitch) : Integer.toString(mApp.m_ZWaveList.get(count).m_nAlarm);
					    if(m_sStatus.equals("255")){
				    		tb.setChecked(true);
					    }else{
					    	tb.setChecked(false);
					    }
					    tb.setOnClickListener(new android.view.View.OnClickListener() {
			                public void onClick(View v) {
								Integer nPos = (Integer) v.getTag();
								m_sNodeID = Integer.toString( mApp.m_ZWaveList.get(nPos).m_nID );
								m_sStatus = mApp.m_ZWaveList.get(nPos).m_nSwitch != -1 ? Integer.toString(mApp.m_ZWaveList.get(nPos).m_nSwitch) : Integer.toString(mApp.m_ZWaveList.get(nPos).m_nAlarm);
								// s is the target value passed as option4, the inverse of the
								// current value.
								String s = m_sStatus.equals("255") ? "0" : "255";
						  		ShowWaitingDialog("Waiting..");
								// The click runs on the main thread, so m_tb is set before
								// mHandler can deliver the reply that DoSetUIValue acts on.
								new ICatchThreadZWaveDevice().execute(m_sHost, m_sPort, m_sAcc, m_sPwd, "", "GetMode", v.getTag().toString(), "", Integer.toString(nPos),s);
								m_tb = (ToggleButton)v;
			                }
						});					    
					    ll.addView(tb);
					}else{
					    NumberPicker np = new NumberPicker(m_context);
					    LinearLayout.LayoutParams npparams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
					    npparams.weight = 1;
					    npparams.gravity = Gravity.CENTER;
					    np.setLayoutParams(npparams);
					    np.setTag(Integer.valueOf(count));
					    // Tags the new picker's inner text fields, then attaches the Done listener
					    // to every collected target.
					    findTextViews(np, np);
						setupEditorListener();
					    m_sStatus = mApp.m_ZWaveList.get(count).m_nSwitch != -1 ? Integer.toString(mApp.m_ZWaveList.get(count).m_nSwitch) : Integer.toString(mApp.m_ZWaveList.get(count).m_nAlarm);
					    np.setMaxValue(99);
					    np.setMinValue(0);
					    np.setValue(Integer.parseInt(m_sStatus));
					    np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
					        @Override
					        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
					        	// oldVal is kept in m_sStatus and newVal in m_nDimmerNewVal for
					        	// DoSetUIValue. While a request holds the mutex, the picker is put
					        	// back to oldVal.
					        	if( !m_bMutex ){
						        	m_bMutex = true;
					        		Integer nPos = (Integer) picker.getTag();
					        		m_sNodeID = Integer.toString( mApp.m_ZWaveList.get(nPos).m_nID );
						        	m_sStatus = Integer.toString( oldVal );
						        	m_nDimmerNewVal = newVal;
						    		ShowWaitingDialog("Waiting..");
						    		new ICatchThreadZWaveDevice().execute(m_sHost, m_sPort, m_sAcc, m_sPwd, "", "GetMode", picker.getTag().toString(), "", Integer.toString(nPos),Integer.toString(m_nDimmerNewVal));						        	
					        	}else{
					        		picker.setValue(oldVal);
					        	}
								m_np = picker;
					        }
					    });
					    ll.addView(np);				    	
					}
			    }
		    }
		    rl.addView(sv);
		}
	}

	
	/**
	 * Shows the title and the list, stores the context that all dialogs and created views use, and
	 * builds the list. getView() must already exist, so this runs only after onCreateView.
	 */
	public void SlidingPaneZWaveSupported(Context context) {
		if(mApp != null)
		{
			if (getView().findViewById(R.id.ZWaveTitle) != null) {
				((TextView) getView().findViewById(R.id.ZWaveTitle)).setText(mApp.getString(R.string.zwavedevice));
			}
			if (getView().findViewById(R.id.ZWaveList) != null) {
				getView().findViewById(R.id.ZWaveList).setVisibility(View.VISIBLE);
			}
			m_context = context;
			refreshList();
		}
	}

	/**
	 * Shows the "no devices" title and hides the list. m_context and the existing rows are left as
	 * they are.
	 */
	public void SlidingPaneZWaveUnsupported() {
		if(mApp != null)
		{
			if (getView().findViewById(R.id.ZWaveTitle) != null) {
				((TextView) getView().findViewById(R.id.ZWaveTitle)).setText(mApp.getString(R.string.nozwave));
			}
			if (getView().findViewById(R.id.ZWaveList) != null) {
				getView().findViewById(R.id.ZWaveList).setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Carries a parse result from the background task to the handler. m_nTPos is the index in
	 * m_ZWaveList. The strings are the raw ID, NodeID, Enable and Status attributes of the matched
	 * Node element.
	 */
	public class ICatchZWaveNode{
		public int m_nTPos;
		public String m_sTDeviceID = new String();
		public String m_sTNodeID = new String();
		public String m_sTEnable = new String();
		public String m_sTSwitch = new String();
		ICatchZWaveNode(int nPos,String sDeviceID,String sNodeID,String sEnable,String sSwitch){
			m_nTPos = nPos;
			m_sTDeviceID = sDeviceID;
			m_sTNodeID = sNodeID;
			m_sTEnable = sEnable;
			m_sTSwitch = sSwitch;
		}
	}

/**
 * One task per request, taking ten string parameters. All network work runs in doInBackground.
 * Results reach the UI only as mHandler messages; the Boolean result is always null.
 */
class ICatchThreadZWaveDevice extends AsyncTask<String, Void, Boolean> {

		/**
		 * Milliseconds, applied separately to the connect timeout and the read timeout.
		 */
		public final int m_nTimeout = 25000;
		public final String m_sURLCommand = "/dvr/cmd";
		
		/**
		 * The reply is expected to hold the configuration inside CDATA, so everything up to
		 * "CDATA[" is dropped and the rest is pull-parsed. A Node inside Manual whose NodeID
		 * equals m_nID at index sDeviceID gives ZWAVE_GETMODE_OK. Example: with index "2" and
		 * m_nID 7, a Manual element containing a Node with NodeID '7' and Enable 'True' matches.
		 */
		private void DoParseZWaveAuto(String sZWaveStat,String sDeviceID){
			try {
				XmlPullParserFactory xmlparser = XmlPullParserFactory .newInstance();
				xmlparser.setNamespaceAware(true);
				XmlPullParser xpp = xmlparser.newPullParser();
				if(!sZWaveStat.equals("")){
					// If "CDATA[" is missing, indexOf returns -1, so the substring starts at -1 +
					// 6 = 5 and only the first five characters are dropped.
					sZWaveStat = sZWaveStat.substring(sZWaveStat.indexOf("CDATA[") + "CDATA[".length());
					xpp.setInput(new StringReader(sZWaveStat));
					int eventType = xpp.getEventType();
					String sStatus = "";
					boolean bFound = false;
					while (eventType != XmlPullParser.END_DOCUMENT) {
						if (eventType == XmlPullParser.START_DOCUMENT) {
							Log.i("Start document ", "start");
						}else if(eventType == XmlPullParser.END_DOCUMENT) {
							Log.i("End document ", "end");
						}else if(eventType == XmlPullParser.START_TAG) {
							Log.i("Start tag ", xpp.getName());
							String sToken = xpp.getName();
							if(sToken.compareTo("Manual") == 0){
								sStatus = "Manual";
							}else if(sToken.compareTo("Node") == 0){
								// sStatus is never reset after Manual starts, but parsing stops at
								// Manual's end tag, so only Nodes inside it are compared.
								if(sStatus.equals("Manual")){
									try{
										int nPos = Integer.parseInt(sDeviceID);
										String sID = new String(xpp.getAttributeValue(null,"NodeID"));
										String sNodeID = Integer.toString(mApp.m_ZWaveList.get(nPos).m_nID);
										if(sNodeID.equals(sID)){
											ICatchZWaveNode nodeActive = new ICatchZWaveNode(nPos,xpp.getAttributeValue(null,"ID"),sID,xpp.getAttributeValue(null,"Enable"),xpp.getAttributeValue(null,"Status"));
											Message msg = mHandler.obtainMessage();
											msg.what = ZWAVE_GETMODE_OK;
											msg.obj = nodeActive;
											mHandler.sendMessage(msg);
											// bFound suppresses the failure message sent at the
											// closing tag below.
											bFound = true;
										}
									}catch(Exception e){
										e.printStackTrace();
									}
								}
							}
						}else if(eventType == XmlPullParser.END_TAG) {
							Log.i("End tag ", xpp.getName());
							// Parsing returns at the first closing Manual or DVR tag, so Nodes in
							// any later group are never examined. If nothing matched,
							// ZWAVE_GETMODE_FAIL is sent with a node that has only its position.
							if(xpp.getName().equals("DVR") || xpp.getName().equals("Manual")){
								if(!bFound){
									int nPos = Integer.parseInt(sDeviceID);
									ICatchZWaveNode nodeActive = new ICatchZWaveNode(nPos,null,null,null,null);
									Message msg = mHandler.obtainMessage();
									msg.what = ZWAVE_GETMODE_FAIL;
									msg.obj = nodeActive;
									mHandler.sendMessage(msg);
								}
								return;
							}
						}else if(eventType == XmlPullParser.TEXT) {
							Log.i("Content ", xpp.getText());
						}
						eventType = xpp.next();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(ZWAVE_GETMODE_FAIL);
			}
		}
		
		@SuppressWarnings("deprecation")
		private void DoGetZWaveAuto(String sHost,int nPort,String sAcc,String sPass,String sAppName,String sDeviceID)throws Exception {
			try{
				String urlParameters = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>" +
										"<DVR Platform='Hi3520'>" +
										"<GetConfiguration File='actiongroup.xml' /> </DVR>";
				URL url = new URL("http://" + sHost + ":" + nPort + m_sURLCommand);
				String sURL = sAcc+":"+sPass;
				// Basic authorization sends "account:password" Base64-encoded after the word
				// "Basic".
				byte[] encodedBytes = Base64.encodeBase64(sURL.getBytes());
				String encoding = new String(encodedBytes);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setInstanceFollowRedirects(true);
				// The static setFollowRedirects call changes the default for every
				// HttpURLConnection in the process, not only this one.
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
				connection.setRequestProperty("Content-Disposition","form-data; name='datafile'; filename='command.xml'");
				connection.setRequestProperty("Content-Type", "text/xml");
				connection.setRequestProperty("Content-Length", ""+ Integer.toString(urlParameters.getBytes().length));
	
				DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
				wr.writeBytes(urlParameters);
				wr.flush();
				wr.close();
				connection.connect();
				int result = connection.getResponseCode();
				if (HttpURLConnection.HTTP_OK == result) {
					// The body is read only up to a "--myboundary" line.
					String sAllMessage = GetResponseInString(connection.getInputStream());
					connection.disconnect();
					DoParseZWaveAuto(sAllMessage,sDeviceID);
				} else {
					Log.e("Connection","ICatchThreadCheckPlaybackVideo Result is not 200, Result code is " + result
										+ " host = " + sHost);
					mHandler.sendEmptyMessage(ZWAVE_GETMODE_FAIL);
				}
			}catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(ZWAVE_GETMODE_FAIL);
				}
		}
		/**
		 * Returns true at the first of the listed response elements whose Return attribute is "0".
		 * Otherwise it returns false, including for empty input and for parse errors, which also
		 * cover a missing Return attribute.
		 */
		private boolean DoParseZWaveAddRemoveStatus(String sZWaveStatus){
			try {
				XmlPullParserFactory xmlparser = XmlPullParserFactory .newInstance();
				xmlparser.setNamespaceAware(true);
				XmlPullParser xpp = xmlparser.newPullParser();
				if(!sZWaveStatus.equals("")){
					xpp.setInput(new StringReader(sZWaveStatus));
					int eventType = xpp.getEventType();
					while (eventType != XmlPullParser.END_DOCUMENT) {
						if (eventType == XmlPullParser.START_DOCUMENT) {
							Log.i("Start document ", "start");
						}else if(eventType == XmlPullParser.END_DOCUMENT) {
							Log.i("End document ", "end");
						}else if(eventType == XmlPullParser.START_TAG) {
							Log.i("Start tag ", xpp.getName());
							String sToken = xpp.getName();
							if(sToken.compareTo("AddPeripheralResponse") == 0 ||
								sToken.compareTo("RemovePeripheralResponse") == 0||
								sToken.compareTo("ForceRemovePeripheralResponse") == 0||
								sToken.compareTo("SetConfigurationResponse") == 0 || 
								sToken.compareTo("PeripheralTestResponse") == 0 || 
								sToken.compareTo("DisableAlarmModeDevResponse") == 0){
								 if(xpp.getAttributeValue(null,"Return").equals("0")){
									 return true;
								 }
							}
						}else if(eventType == XmlPullParser.END_TAG) {
							Log.i("End tag ", xpp.getName());
						}else if(eventType == XmlPullParser.TEXT) {
							Log.i("Content ", xpp.getText());
						}
						eventType = xpp.next();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
		@SuppressWarnings("deprecation")
		private void DoCommand(String sHost,int nPort,String sAcc,String sPass,String sAppName,String sCommand,String sNeedUpdate,String sNodeID,String sValue) {
			try{
				String urlParameters = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>" +
									   "<DVR Platform='Hi3520'>" +
										sCommand +
										"</DVR>";
				URL url = new URL("http://" + sHost + ":" + nPort + m_sURLCommand);
				String sURL = sAcc+":"+sPass;
				byte[] encodedBytes = Base64.encodeBase64(sURL.getBytes());
				String encoding = new String(encodedBytes);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setInstanceFollowRedirects(true);
				HttpURLConnection.setFollowRedirects(true);
				connection.setConnectTimeout(m_nTimeout);
				connection.setReadTimeout(m_nTimeout);
				connection.setRequestMethod("POST");
				// This per-connection setting overrides the true set a few lines above, so this
				// request does not follow redirects.
				connection.setInstanceFollowRedirects(false);
				connection.setUseCaches(false);
				connection.setDoOutput(true);
				connection.setRequestProperty("User-Agent", sAppName);
				connection.setRequestProperty("charset", "utf-8");
				connection.setRequestProperty("Authorization", "Basic " + encoding);
				connection.setRequestProperty("Content-Disposition", "form-data; name='datafile'; filename='command.xml'");
				connection.setRequestProperty("Content-Type", "text/xml");
				connection.setRequestProperty("Content-Length", ""+ Integer.toString(urlParameters.getBytes().length));
				DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
				wr.writeBytes(urlParameters);
				wr.flush();
				wr.close();
		    	connection.connect();
				int result = connection.getResponseCode();
				if (HttpURLConnection.HTTP_OK != result) {
					connection.disconnect();
					mHandler.sendEmptyMessage(ZWAVE_OPERATION_FAILED);
					return;
				} else {
					if(sNeedUpdate.equals("true")){
						String sAllMessage = GetResponseInString(connection.getInputStream());
						if(DoParseZWaveAddRemoveStatus(sAllMessage)){
							mHandler.sendEmptyMessage(ZWAVE_OPERATION_SUCCESS);
						}else{
							mHandler.sendEmptyMessage(ZWAVE_OPERATION_FAILED);
						}
					}
					mHandler.sendEmptyMessage(ZWAVE_OPERATION_SUCCESS);
					// The value goes into m_nAlarm when that field is in use (not -1), and
					// otherwise into m_nSwitch. Example: m_nAlarm -1 and sValue "255" set
					// m_nSwitch to 255, so the next refreshList shows that toggle checked.
					if(mApp.m_ZWaveList.get(Integer.parseInt(sNodeID)).m_nAlarm != -1){
						mApp.m_ZWaveList.get(Integer.parseInt(sNodeID)).m_nAlarm = Integer.parseInt(sValue);
					}else{
						mApp.m_ZWaveList.get(Integer.parseInt(sNodeID)).m_nSwitch = Integer.parseInt(sValue);
					}
					connection.disconnect();
				}
			} catch (SocketTimeoutException s) {
				Log.i(TAG,"Socket Exception");
				mHandler.sendEmptyMessage(ZWAVE_OPERATION_FAILED);
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(ZWAVE_OPERATION_FAILED);
			}			
		}		
		@SuppressWarnings("deprecation")
		private void DoSetZWaveAuto(String sHost,int nPort,String sAcc,String sPass,String sAppName,String sCommand,String SCommandOnOff,String sNodeID,String sValue)throws Exception {
			try{
				String urlParameters = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?> "+
										"<DVR Platform='Hi3520'> "+
										"<SetConfiguration File='actiongroup.xml'>" +
										"<![CDATA[" +
										"<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>" +
										"<DVR Platform='Hi3520'>" +
										sCommand +
										"</DVR>" +
									   "]]>" +
									  "</SetConfiguration>" +
									 "</DVR>";
				URL url = new URL("http://" + sHost + ":" + nPort + m_sURLCommand);
				String sURL = sAcc+":"+sPass;
				byte[] encodedBytes = Base64.encodeBase64(sURL.getBytes());
				String encoding = new String(encodedBytes);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setInstanceFollowRedirects(true);
				HttpURLConnection.setFollowRedirects(true);
				connection.setConnectTimeout(m_nTimeout);
				connection.setReadTimeout(m_nTimeout);
				connection.setRequestMethod("POST");
				connection.setInstanceFollowRedirects(false);
				connection.setUseCaches(false);
				connection.setDoOutput(true);
				connection.setRequestProperty("User-Agent", sAppName);
				connection.setRequestProperty("charset", "utf-8");
				connection.setRequestProperty("Authorization", "Basic " + encoding);
				connection.setRequestProperty("Content-Disposition", "form-data; name='datafile'; filename='command.xml'");
				connection.setRequestProperty("Content-Type", "text/xml");
				connection.setRequestProperty("Content-Length", ""+ Integer.toString(urlParameters.getBytes().length));
				DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
				wr.writeBytes(urlParameters);
				wr.flush();
				wr.close();
		    	connection.connect();
				int result = connection.getResponseCode();
				if (HttpURLConnection.HTTP_OK != result) {
					mHandler.sendEmptyMessage(ZWAVE_OPERATION_FAILED);
					return;
				} else {
					// The reply body is read and discarded before the second request is sent.
					GetResponseInString(connection.getInputStream());
					DoCommand(sHost,nPort,sAcc,sPass,sAppName,SCommandOnOff,"false",sNodeID,sValue);
				}
			} catch (SocketTimeoutException s) {
				Log.i(TAG,"Socket Exception");
				mHandler.sendEmptyMessage(ZWAVE_OPERATION_FAILED);
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(ZWAVE_OPERATION_FAILED);
			}			
		}		
		@Override
		protected Boolean doInBackground(String... sParas)  {
			try{
					String sHost = sParas[0];
					int nPort = Integer.parseInt(sParas[1]);
					String sAcc = sParas[2];
					String sPass = sParas[3];
					String sAppName = sParas[4];
					String sAction = sParas[5];
					String sOption = sParas[6];
					String sOption2 = sParas[7];
					String sOption3 = sParas[8];
					String sOption4 = sParas[9];
					m_bMutex = true;
					// For SetCommand, option2 is lower-cased with the resource locale, so "TRUE"
					// also enables reply checking in DoCommand.
					if(sAction.equals("GetMode"))DoGetZWaveAuto(sHost,nPort,sAcc,sPass,sAppName,sOption);
					else if(sAction.equals("SetCommand"))DoCommand(sHost,nPort,sAcc,sPass,sAppName,sOption,sOption2.toLowerCase(getResources().getConfiguration().locale),sOption3,sOption4);
					else if(sAction.equals("SetMode"))DoSetZWaveAuto(sHost,nPort,sAcc,sPass,sAppName,sOption,sOption2,sOption3,sOption4);
					m_bMutex = false;
			}catch(Exception e){
				Log.e("Connection","ICatchThreadZWaveDevice socket error2");
				e.printStackTrace();
			}
			return null;
		}
		
		/**
		 * Collects lines, each followed by "\n", until the end of the stream or a line that is
		 * exactly "--myboundary", which is not included. Example: lines "a", "b", "--myboundary",
		 * "c" give "a\nb\n".
		 */
		private String GetResponseInString(InputStream content) throws Exception {
	    	BufferedReader in = new BufferedReader(new InputStreamReader(content));   
	    	StringBuilder sbEverything = new StringBuilder();
	    	String line = in.readLine();
	    	while( true ) {
				try {
		    		if( line == null || line.equals("--myboundary") )
		    			break;
		    		sbEverything.append(line + "\n");
					line = in.readLine();
		    		if( line == null )
		    			break;
		    		if( line.equals("--myboundary") )
		    			break;
				} catch (IOException e) {
	                    e.printStackTrace();
	                    throw e;
				}
			}
	    	// Both the raw stream and the reader are closed here; the connection itself is
	    	// disconnected by the caller.
	    	content.close();
			in.close();
	    	return sbEverything.toString();
	}
}
}
