package remote.iWatchDVR;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gcm.GCMRegistrar;
import com.tutk.IOTC.P2PTunnelAPIs;
import com.tutk.IOTC.sP2PTunnelSessionInfo;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.codec.binary.Base64;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import remote.iWatchDVR.Native.NativeBaseObject;
import remote.iWatchDVR.Native.PeerSDK.Peer.Channel.PeerChannel;
import remote.iWatchDVR.Native.PeerSDK.Peer.Event.Args.VideoLossChangedEventArgs;
import remote.iWatchDVR.Native.PeerSDK.Peer.Event.Args.VideoMotionChangedEventArgs;
import remote.iWatchDVR.Native.PeerSDK.Peer.Event.Args.ZWaveMessageOccurredEventArgs;
import remote.iWatchDVR.Native.PeerSDK.Peer.IO.PeerPTZ;
import remote.iWatchDVR.Native.PeerSDK.Peer.Peer;
import remote.iWatchDVR.Native.PeerSDK.Peer.Stream.PeerStream;

/**
 * The activity is also the callback target of the tunnel agent created in InitializeTUTK. Both
 * tunnel callbacks at the end of the class only log.
 */
public class RemoteDVRActivity extends DisplayActivity implements P2PTunnelAPIs.IP2PTunnelCallback{
	public static final String TAG = "__RemoteDVRActivity__";

	//--------------------------------------------------------------------------------
	// Handler messages
	protected static final int HANDLE_EVENT_VLOSS = 192;
	/**
	 * Message codes for the UI handler built in InitialzeAndHandleMessage. The video-loss and
	 * motion listeners attached in CreatePeer post the first two codes, with their event args as
	 * msg.obj, and the handler refreshes both status popups. HANDLE_STREAM_SETACTIVE follows a
	 * PEERSTREAM_SET_ACTIVE request and swaps the main-stream and sub-stream buttons.
	 */
	protected static final int HANDLE_EVENT_MOTION = 193;
	protected static final int HANDLE_STREAM_SETACTIVE = 194;
	/**
	 * DoConnect puts one of these two codes in arg1 of the PEER_CREATE_AND_CONNECT message. After
	 * a successful connect, the Event handler sends the same code back to mHandler together with
	 * the request bundle, so playback or live view opens only once a peer exists.
	 */
	protected static final int NOTIFICATION_PLAY = 195;
	protected static final int NOTIFICATION_LIVE = 196;
	/**
	 * EnableNotification posts this code after registering or unregistering, so the control popup
	 * redraws its notification button from the updated flags.
	 */
	protected static final int NOTIFICATION_VIEW_UPDATE = 197;
	protected static final int GOTO_LOGINPAGE = 208;
	/**
	 * These are the outcomes of ICatchThreadCheckPlaybackVideo. HAVE_PLAYBACK posts itself again
	 * every 500 ms while the connection is still being made. FailToConnect removes pending copies,
	 * which ends that loop when a connect fails.
	 */
	protected static final int HAVE_PLAYBACK = 240;
	protected static final int DONT_HAVE_PLAYBACK = 241;
	/**
	 * Z-Wave result codes posted from ICatchThreadZWaveDevice. GETMODE_OK carries an
	 * ICatchZWaveNode in obj. GETMODE_FAIL may carry one or nothing. The two operation codes close
	 * the waiting dialog, and the failure code also shows an alert.
	 */
	protected static final int ZWAVE_GETMODE_OK = 2305;
	protected static final int ZWAVE_GETMODE_FAIL = 2306;
	protected static final int ZWAVE_OPERATION_SUCCESS = 2307;
	protected static final int ZWAVE_OPERATION_FAILED = 2308;

	//--------------------------------------------------------------------------------
	// Action Bar
	LinearLayout mActionBar;
	TextView mChannelName;

	/**
	 * Application object that owns the peer, stream, dispatcher, connection flags, last
	 * credentials and the Z-Wave list. The activity reads and writes these fields throughout its
	 * lifecycle, so their state outlives a recreated activity.
	 */
	RemoteDVRApplication mApp;

	//--------------------------------------------------------------------------------
	// Property
	private Bundle m_Bundle;
	/**
	 * m_Bundle (declared above) and m_nNotif keep the last DoConnect request, so
	 * checkConnectionStatus, onResume and onActivityResult can replay it. During a connect,
	 * m_Bundle is also rewritten with the tunnel's local host and port and with a fallback method.
	 * The Z-Wave and control-popup requests then read those rewritten values.
	 */
	private int m_nNotif;

	Boolean mPortInit = false;
	Boolean mLandInit = false;
	/**
	 * Active stream index as last set by PEERSTREAM_SET_ACTIVE. A value of 1 shows the main-stream
	 * button and 0 shows the sub-stream button. Any other value hides both.
	 */
	int mStreamActive = 0;
	int mLastActiveVideoBits = 0;
	int mLastActiveAudioBits = 0;
	int mLastActiveVisualDivide = 0;

	//--------------------------------------------------------------------------------
	// Popup 
	PopupWindowControl mControlPopup;
	PopupWindow2x2Channels m2x2PopupPort;
	PopupWindow2x2Channels m2x2PopupLand;
	PopupWindow1x1Channel m1x1PopupPort;
	PopupWindow1x1Channel m1x1PopupLand;
	PopupWindow3x3Channels m3x3Popup;
	PopupWindow4x4Channels m4x4Popup;
	PopupWindowSearch mSearchPopup;
	PopupWindowStatus mStatusPopupPort;
	PopupWindowStatus mStatusPopupLand;
	PopupWindowStream mStreamPopup;

	//--------------------------------------------------------------------------------
	// Audio / Video
	AudioRender mAudioRender = null;
	/**
	 * Looked up again after every setContentView, because onConfigurationChanged loads the layout
	 * anew and the old view is gone.
	 */
	GLPanel mGLView = null;

	//--------------------------------------------------------------------------------
	// Notification
	int mNotificationId = -1;
	boolean mNotifyRequestOnCreate = false;
	boolean mIsPushNotificationSupported = false;
	boolean mIsPushNotificationRegistered = false;
	/**
	 * GCM registration ID, filled in by the RegisterGCM thread. It is used to register, unregister
	 * and query push notifications on the peer. Until that thread finishes it may still be null.
	 */
	String mRegisterId;
	/**
	 * Result of the peer's hasPermission(0), read once after connect and passed to the control
	 * popup's relay setup.
	 */
	boolean mHasRelayPemission = false;	

	//--------------------------------------------------------------------------------
	// Private
	ICatchScreenshotConfig m_screenshotConf;
	boolean mNeedProgressDismiss = false;                  
	boolean mIsFirstFrame = false;  
	boolean mPeerError = false;
	/**
	 * Set by AUDIO_PLAY and cleared by AUDIO_PAUSE, so onResume restarts audio only if the user
	 * had it playing before the pause.
	 */
	boolean isplaymusic = false;
	/**
	 * Snapshot debounce interval in milliseconds. It is read from the screenshot config asset
	 * together with m_nAnimDuration, the flash fade length. Both stay 0 when the asset lacks them,
	 * which means no debounce and an instant fade.
	 */
	int m_nClickThreshold = 0;
	/**
	 * System.nanoTime of the last accepted snapshot click. The value 0 means no snapshot has been
	 * taken yet, and the next click is always accepted.
	 */
	long m_nPreviousTime = 0;
	int m_nAnimDuration = 0;
	/**
	 * True while two-way audio runs. The home button checks it and stops two-way audio through the
	 * stream popup before tearing the connection down.
	 */
	boolean m_bTwoWayActive = false;
	/**
	 * When set, onResume forces landscape. The next configuration change that finds a peer clears
	 * it and returns to sensor orientation.
	 */
	boolean m_bFromZoomMode = false;
	/**
	 * Extras of the push notification that started a playback check. The HAVE_PLAYBACK and
	 * DONT_HAVE_PLAYBACK handlers read it when the check finishes, so a newer notification
	 * replaces the one being waited on.
	 */
	Bundle m_bBundle;
	/**
	 * Remembers that the user agreed to connect without Wi-Fi. onCreate and onResume reset it, so
	 * the prompt can appear again after every resume.
	 */
	private boolean m_bIsInit = false;
	private static final String m_sConfigFileName = "screenshot_config.xml";
	/**
	 * Suffix of the root package name, set by RegisterGCM and sent as the User-Agent in the
	 * recorder HTTP requests. It stays empty until that thread assigns it.
	 */
	String m_sAppName = "";
	
	//--------------------------------------------------------------------------------
	// P2P Tunnel
	private P2PTunnelAPIs m_TUTKHandler = null;
	/**
	 * Port-mapping index returned by P2PTunnelAgent_PortMapping. It is -1 while no mapping is
	 * open, and DestroyTUTK checks that before stopping the mapping.
	 */
	private int m_nTUTKIndex = -1;
	private int m_nTUTKPort = 23561;
	/**
	 * Result of P2PTunnelAgentInitialize. A value of -1 means the agent is not initialized, and
	 * DestroyTUTK then skips disconnect and deinitialize.
	 */
	private int m_nTUTKInit = -1;
	private int m_nTUTKID = -1;
	/**
	 * Tunnel buffer size, 1024 * 500 = 512000 bytes. It is applied with P2PTunnel_SetBufSize right
	 * after the tunnel connect succeeds.
	 */
	private int m_nTUTKBufSize = 1024 * 500;
	/**
	 * True when the last connect went through the tunnel. It disables the ONVIF fallback in the
	 * connect handler and the NReconnect handling in onResume.
	 */
	private boolean m_bLastConnectionIsTUTK = false;

	//--------------------------------------------------------------------------------
	// Alike Activity
	public String m_sStatus = new String();
	/**
	 * m_sStatus holds the Z-Wave value being changed ("255" means on, anything else off), and
	 * m_sNodeID holds the node being changed. The toggle click, the mode query, the dialogs and
	 * the failure handler all share them, so one Z-Wave action at a time keeps them consistent.
	 */
	public String m_sNodeID = new String();
	/**
	 * Target level sent by DoSetUIValue for nodes that are not on/off outputs.
	 */
	public int m_nDimmerNewVal = 0;
	/**
	 * Offset added to a Z-Wave list index to form a toggle button's tag; the click handler
	 * subtracts it again. Example: list index 2 gives tag 5125, which maps back to index 2.
	 */
	public int m_nFlag = 5123;
	public int m_nTempIndex = 0;
	/**
	 * Waiting dialog shown during Z-Wave requests. DissmissWaitingDialog reads it directly, so
	 * ShowWaitingDialog must have created it before any Z-Wave reply arrives.
	 */
	AlertDialog m_waitDialog;
	NumberPicker m_np;
	/**
	 * Toggle last clicked in the Z-Wave panel. The failure and cancel paths reset its checked
	 * state from m_sStatus, because the click already flipped it.
	 */
	ToggleButton m_tb;
	/**
	 * Set when DoDeleteIfNeeded dropped the connection, so that onResume reconnects from m_Bundle
	 * and then clears it.
	 */
	private boolean m_bIsTempPaused = false;
	
	//--------------------------------------------------------------------------------
	// ADPCM 
	ADPCMAudioEncoder AAE;

	//--------------------------------------------------------------------------------
	static {
		// Loaded once when the class initializes, before onCreate runs, so the native peer and
		// tunnel calls used below are bound by then.
		System.loadLibrary("stlport_shared");
		System.loadLibrary("P2PTunnelAPIs");
		System.loadLibrary("peersdk-jni");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Dismiss progress dialog
		DismissDialog();

		// Set UI
		setContentView(R.layout.main);

		mApp = (RemoteDVRApplication) getApplication();
		
		// The order matters here. The layout must exist before the GL view and the action-bar
		// buttons are looked up. The tunnel handler must exist before any connect. mHandler and
		// mEvent must both exist before onResume posts channel masks or DoConnect posts a connect
		// request.
		RegisterGCM();
		InitialGLView();
		InitializeActionBar();	
		InitializeTUTK();	
		InitializeZWaveBottomPanel();
		InitialzeAndHandleMessage(this);
		RemoteDVRApplication app = (RemoteDVRApplication) getApplication();
	    mPreference = app.getPreference();
	 	InitialzeEvent();
	 	InitScreenshot();
		m_bIsInit = false;
		// The encoder lives for the whole activity. Twoway_Send reuses its recorder, buffer and
		// thread fields, and onDestroy stops it only when the application exits.
		AAE = new ADPCMAudioEncoder();
		AAE.start();
		
		// The instanceof check installs the crash reporter only once, even when the activity is
		// created again.
		if (!(Thread
				.getDefaultUncaughtExceptionHandler() instanceof AndiCrashReport))
			Thread.setDefaultUncaughtExceptionHandler(new AndiCrashReport(
					RemoteDVRActivity.this));
	}
	
	/**
	 * Loads the screenshot settings from the screenshot_config.xml asset. It then sets the next
	 * file number from the newest file already in the target folder. XML and I/O failures are
	 * logged and leave the config partly filled.
	 */
	private void InitScreenshot() {
		Log.i(TAG,"Entering Screenshot");
		try {
			m_screenshotConf = new ICatchScreenshotConfig();
			AssetManager assetManager = getAssets();
			InputStream inputStream = null;
			try {
				inputStream = assetManager.open(m_sConfigFileName);
			} catch (IOException e) {
				Log.e(TAG, e.getMessage() + " not found");
			}
			XmlPullParserFactory xmlparser = XmlPullParserFactory.newInstance();
			xmlparser.setNamespaceAware(true);

			XmlPullParser xpp = xmlparser.newPullParser();
			xpp.setInput(inputStream, null);
			int eventType = xpp.getEventType();
			// sToken tracks the element being read. It is cleared on every end tag, so whitespace
			// text between elements is never taken as a value.
			String sToken = "";
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_DOCUMENT) {
					Log.i("Start document ", "start");
				} else if (eventType == XmlPullParser.END_DOCUMENT) {
					Log.i("End document ", "end");
				} else if (eventType == XmlPullParser.START_TAG) {
					Log.i("Start tag ", xpp.getName());
					sToken = xpp.getName();

				} else if (eventType == XmlPullParser.END_TAG) {
					Log.i("End tag ", xpp.getName());
					sToken = "";

				} else if (eventType == XmlPullParser.TEXT) {
					Log.i("Content ", xpp.getText());
					// Only the listed element names are used; text inside any other element is
					// ignored. The numeric settings go through Integer.parseInt.
					if (sToken.compareTo("ScreenshotName") == 0)
						m_screenshotConf.m_sFileName = xpp.getText();
					else if (sToken.compareTo("ScreenshotExt") == 0)
						m_screenshotConf.m_sFileExt = xpp.getText();
					else if (sToken.compareTo("ScreenshotQual") == 0)
						m_screenshotConf.m_nFileCompression = Integer.parseInt(xpp
								.getText());
					else if (sToken.compareTo("ScreenshotDir") == 0)
						m_screenshotConf.m_sFileDir = xpp.getText();
					else if (sToken.compareTo("ScreenshotSubDir") == 0)
						m_screenshotConf.m_sFileSubDir = xpp.getText();
					else if (sToken.compareTo("ScreenshotClickThreshold") == 0)
						m_nClickThreshold = Integer.parseInt(xpp.getText());
					else if (sToken.compareTo("ScreenshotAnimDuration") == 0)
						m_nAnimDuration = Integer.parseInt(xpp.getText());
				}
				eventType = xpp.next();
			}
			inputStream.close();

			// The folder is created if it is missing, so the listing below reads an existing
			// directory.
			File fl = GetScreenshotFolder(this, m_screenshotConf);
			File[] files;

			fl.mkdirs();

			files = fl.listFiles(new FileFilter() {
				public boolean accept(File file) {
					return file.isFile();
				}
			});

			// listFiles returns null when the path is not a readable directory. In that case the
			// file number is left as it was.
			if (files == null)
				return;

			// Keeps the most recently modified file. When two files have the same time, the first
			// one listed wins.
			long lastMod = Long.MIN_VALUE;
			File choice = null;
			for (File file : files) {
				if (file.lastModified() > lastMod) {
					choice = file;
					lastMod = file.lastModified();
				}
			}

			if (choice != null) {
				String fileNumber = choice.getName();
				// All digit runs in the name are joined, extension included. Example: shot0041.jpg
				// gives "0041", so the next number is 42. A name without digits gives an empty
				// string, parseInt throws, and numbering restarts at 0.
				fileNumber = fileNumber.replaceAll("\\D+", "");
				try {
					m_screenshotConf.m_nFileNumber = Integer
							.parseInt(fileNumber) + 1;
				} catch (Exception e) {
					m_screenshotConf.m_nFileNumber = 0;
					e.printStackTrace();
				}
			} else {
				m_screenshotConf.m_nFileNumber = 0;
			}

		} catch (FileNotFoundException e) {
			Log.e(TAG, e.getMessage());
		} catch (XmlPullParserException e) {
			Log.e(TAG, e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		}

		Log.i(TAG,"Leaving Screenshot");
	}

	/**
	 * The folder screenshots go to, as the config names it.
	 */
	static File GetScreenshotFolder(Context context, ICatchScreenshotConfig m_screenshotConf) {
		// The mapping is: Ext and any unknown value go to external storage, Root to the system
		// root, Data to the data directory, and Pic to the app's own Pictures folder. The
		// configured sub-directory is appended in every case.
		File fl;
		if (m_screenshotConf.m_sFileDir.compareTo("Ext") == 0)
			fl = new File(Environment.getExternalStorageDirectory() + "/"
					+ m_screenshotConf.m_sFileSubDir);
		else if (m_screenshotConf.m_sFileDir.compareTo("Root") == 0)
			fl = new File(Environment.getRootDirectory() + "/"
					+ m_screenshotConf.m_sFileSubDir);
		else if (m_screenshotConf.m_sFileDir.compareTo("Data") == 0)
			fl = new File(Environment.getDataDirectory() + "/"
					+ m_screenshotConf.m_sFileSubDir);
		else if (m_screenshotConf.m_sFileDir.compareTo("Pic") == 0)
			fl = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/"
					+ m_screenshotConf.m_sFileSubDir);
		else
			fl = new File(Environment.getExternalStorageDirectory() + "/"
					+ m_screenshotConf.m_sFileSubDir);
		return fl;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// PeerNativeObjectRelease and exit paths can leave mEvent null, so it is rebuilt before
		// anything posts to it.
		if (mEvent == null)
			InitialzeEvent(); 
		
		// Attaches a fresh Z-Wave listener to the peer, undoing the removal in onPause, and closes
		// the Z-Wave panel.
		InitializeZWaveBottomPanel();
		((ICatchZWaveLivePane) getFragmentManager().findFragmentById(R.id.zwave_live_pane)).refreshList();
		// Set by every reconnect started in this call, so the later branches do not start a second
		// DoConnect.
		boolean bIsConnecting = false;
		Intent intent = getIntent();
		try {
			m_bIsInit = false;
			// Returning from another activity: reconnect from the intent extras if present,
			// otherwise from the last request in m_Bundle.
			if (mApp.m_bFromOtherActivity) {
				if (intent.getExtras() != null) {
					SetPreparing(true);
					DoConnect(intent.getExtras(), 2,false);
				} else {
					SetPreparing(true);
					DoConnect(m_Bundle, 2,false);
				}
				bIsConnecting = true;
				mApp.m_bFromOtherActivity = false;
			} else {
				// The connection was dropped by DoDeleteIfNeeded. It reconnects only when no peer
				// exists, nothing is connecting and disconnects are not suppressed. The paused
				// marker is cleared either way.
				if (m_bIsTempPaused && m_Bundle != null) {
					if (mApp.getPeer() == null && !Preparing()
							&& !mApp.m_bForceNoDisconnect) {
						if (intent.getExtras() != null) {
							SetPreparing(true);
							DoConnect(intent.getExtras(), 2, false);
						} else {
							SetPreparing(true);
							DoConnect(m_Bundle, 2, false);
						}
						bIsConnecting = true;
					}
					m_bIsTempPaused = false;
					Log.i(TAG, "peer recovered temp");
				}
			}
			if (m_bFromZoomMode) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			
			DismissDialog();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try{
			if (mAudioRender != null && isplaymusic)
				mAudioRender.play();		
		} catch(Exception e){}
		
		try {
			RemoteDVRApplication app = (RemoteDVRApplication) getApplication();
			// After the application records an error, the Event object is rebuilt before any
			// reconnect posts to it.
			if (app.m_bErrOccurred) {
				app.m_bErrOccurred = false;
				InitialzeEvent();
			}
			// NId marks a launch from a push notification. It is -1 when absent, which means a
			// plain resume or a reconnect request.
			int id = intent.getIntExtra("NId", -1);
			Log.i(TAG, "NId=" + id);
			// NFinish sends the user back to the login page when a notification is pending.
			if (intent.getBooleanExtra("NFinish", false)) {
				if (mHasNotification) {
					Log.w(TAG, "Finish application due to peer error!!!!!!!!!!!!");
		     		SetGotoLoginPage(false);
		     		mHandler.sendEmptyMessage(GOTO_LOGINPAGE);
				}
			}

			if (id < 0) {

				// An NReconnect request reconnects only when the last connection did not use the
				// tunnel and no connect was started above.
				if (intent.getBooleanExtra("NReconnect", false) && !m_bLastConnectionIsTUTK ) {
					if (!bIsConnecting) {
						SetPreparing(true);
						DoConnect(intent.getExtras(),
								intent.getIntExtra("NType", 0),false);
					}
				} else {
					// Peer-error intent. For the NlCoud variant the notification is only confirmed
					// when already connected and idle. Otherwise the device is connected again.
					if(intent != null && intent.getBooleanExtra("NPeerError", false)){
						if ( intent.getBooleanExtra("NlCoud", false)){
							if(mApp.m_bConnected && !Preparing())
								onNotificationConfirm(intent, this);				
						} else {
							Log.w(TAG, "Do Reconnect since of error");
							if (!bIsConnecting) {
								SetPreparing(true);
								DoConnect(intent.getExtras(),
										intent.getIntExtra("NType", 0),false);
							}	
						}
					} else {
						// Plain resume: reconnect if the stream is gone but an earlier request
						// exists. Then re-apply the saved video and audio channel masks through
						// the Event object.
						if (mApp.mStream == null && m_Bundle != null
								&& !Preparing()) {
							SetPreparing(true);
							DoConnect(intent.getExtras(),
									intent.getIntExtra("NType", 0),false);
						}
						// Set channels mask
						Message msg = Message.obtain();
						msg.what = Event.PEERSTREAM_SET_CHANNELS_MASK;
						msg.arg1 = mPreference.getVideoChbits();
						msg.arg2 = mPreference.getAudioChBits();
						mEvent.sendMessage(msg);
						Log.w(TAG, "Normal connect, has no notification");	
					}
				}		 
			} else {

	     		SetGotoLoginPage(false);
				// A notification intent brought back from the recent-apps list is not acted on
				// again.
				boolean launchedFromHistory = (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
				if (!launchedFromHistory) {
					String sender = intent.getStringExtra("NSender");
					// Not connected yet, so it connects first. For a playback notification it also
					// asks the recorder whether video exists at the alarm time; the answer arrives
					// later as HAVE_PLAYBACK or DONT_HAVE_PLAYBACK.
					if (app.getPeer() == null && !bIsConnecting) {
						SetPreparing(true);
						DoConnect(intent.getExtras(), 2,false);
						
						if(PushNotificationWatchType.PLAYBACK == intent.getIntExtra("NType", 0)){
							// Check Whether Video Is Exist 
							String sHost = intent.getStringExtra("host");
		    				String sPort = intent.getStringExtra("port");
		    				String sAcc = intent.getStringExtra("user");
		    				String sPass = intent.getStringExtra("password");
		    				m_bBundle = intent.getExtras();
		    				long lTime = m_bBundle.getLong("NDateTime");
		    				String sTime = Long.toString(lTime);
							new ICatchThreadCheckPlaybackVideo().execute(sHost,
									sPort,sAcc,sPass,m_sAppName,sTime);
		    			} 
					} else if (sender != null && sender.length() > 0) {
						// With a sender, doNotification decides between connecting to another
						// device and opening the view on the current one.
						doNotification(intent);
					} else {
						// Without a sender, the connection is kept while the confirmed view opens.
						// The intent is then replaced, so the next resume does not handle it
						// again.
						mApp.m_bForceNoDisconnect = true;
						if(mApp.m_bConnected && !Preparing())
							onNotificationConfirm(intent, this);
						setIntent(new Intent());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
		DismissDialog();
		
		// A peer error closes the activity. Otherwise a pending go-to-login flag is consumed once
		// here.
		if (mPeerError)
			finish();
		else if(GetGotoLoginPage()){
			SetGotoLoginPage(false);
			mHandler.sendEmptyMessage(GOTO_LOGINPAGE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mAudioRender != null)
			mAudioRender.pause();

		if (mGLView != null) {
			mGLView.OnAppPaused();
		}
		// The Z-Wave listener is detached while paused, so no message updates the panel in the
		// background. onResume attaches a new one.
		if(mApp.getPeer() != null)
			mApp.getPeer().deleteZWaveMessageOccurredListener(m_zwaveListener);
	}

	/**
	 * Drops the peer connection unless it is already dropped or m_bForceNoDisconnect is set;
	 * DoNotificationPlay sets that flag before opening playback. Setting m_bIsTempPaused lets
	 * onResume reconnect from m_Bundle.
	 */
	public void DoDeleteIfNeeded(){
		if (mApp.getPeer() != null && !m_bIsTempPaused && !mApp.m_bForceNoDisconnect) {
				PeerDisconnect();
				m_bIsTempPaused = true;
				Log.i(TAG, "peer deleted temp");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mApp = (RemoteDVRApplication) getApplication();
		// Native objects, the tunnel and the audio encoder are released only when the application
		// is exiting, not when the activity is merely destroyed and recreated.
		if (mApp.isExit()) {
			try {
				if (mStream != null) {
					// Clearing both masks stops every video and audio channel before the native
					// objects are released.
					mStream.setChannelMask(0, 0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			PeerNativeObjectRelease();
			DestroyTUTK();
			AAE.stop();
		}
	}
	
	@Override 
	public void onBackPressed() {
		// While connected or connecting, Back shows the home button as pressed and runs its click
		// handler, so the same teardown happens. If the layout has no home button, the default
		// Back runs.
		if (!mApp.m_bConnected && !Preparing()) {
			mApp.setGotoLoginPage(true);
			super.onBackPressed();
		} else {
			ImageButton home = (ImageButton) findViewById(R.id.button_home);

			if (home != null)  {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						((ImageButton) findViewById(R.id.button_home))
								.setPressed(true);
					}
				});
				home.performClick();
			} else
				super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results come from TabsActivity, which gotoLoginPage starts. An _id of "Back Pressed"
		// reconnects the last device from m_Bundle. Any other result carries the extras of the
		// device to connect to.
		if ((data != null) && (resultCode == Activity.RESULT_OK)) {
			if (data.getExtras().getString("_id").equals("Back Pressed")) {
				Log.i(TAG, "entering reconnect from Back press");
				Bundle extras = new Bundle();
				try {
					// With no previous device there is nothing to rebuild, so the login page opens
					// again.
					if (m_Bundle == null) {
						gotoLoginPage();
						return;
					}
					extras.putString("_id", m_Bundle.getString("_id"));
					extras.putString("name", m_Bundle.getString("name"));
					extras.putString("user", m_Bundle.getString("user"));
					extras.putString("host", m_Bundle.getString("host"));
					extras.putString("password", m_Bundle.getString("password"));
					extras.putString("port", m_Bundle.getString("port"));
					// A missing or empty method defaults to the first connection-method string.
					String sMethod = m_Bundle.getString("method");
					if (sMethod != null && !sMethod.equals("")) {
						extras.putString("method", sMethod);
					} else {
						extras.putString("method", getResources().getString(
								R.string.connectmethod1));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				SetPreparing(true);
				DoConnect(extras, 0,false);
			} else {
				SetPreparing(true);
				DoConnect(data.getExtras(), 0,false);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		try {
			// The new layout brings its own Z-Wave pane: drop the old one, and let the control popup,
			// made anew, hand the new pane the connection.
			getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentById(R.id.zwave_live_pane)).commitNow();
			mControlPopup = null;
			setContentView(R.layout.main);
	
			// Views from the old layout are gone, so the GL panel and the action-bar listeners are
			// bound again, and the Z-Wave panel starts closed.
			InitialGLView();
				
			InitializeActionBar();
			mApp.m_bIsZWavePanelOpened = false;
	
			// With a peer, PANEL_INIT rebuilds the popups and divide buttons for the new layout,
			// and CHANNELNAME_SET restores the title.
			if (mApp.getPeer() != null) {
				Log.i(TAG, "onConfigchg");
				mHandler.sendEmptyMessage(PANEL_INIT);
				mHandler.sendEmptyMessage(CHANNELNAME_SET);
				if (m_bFromZoomMode) {
					m_bFromZoomMode = false;
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
			}
				
		} catch (Exception e) {
			// Any failure while rebuilding the UI sends the user to the login page.
			Log.e(TAG,"init main entering catch");
			e.printStackTrace();
			this.gotoLoginPage();
		}
	}
	
	/**
	 * While true, DoDeleteIfNeeded and the temp-pause reconnect in onResume leave the connection
	 * alone.
	 */
	public void setNoDisconnected(boolean bNoDisconnect) {
		mApp.m_bForceNoDisconnect = bNoDisconnect;
	}
	
	private void InitialGLView() {
		mGLView = (GLPanel) findViewById(R.id.glpanel);
	}
	
	public void setZoomable(boolean bStatus) {
		if (mGLView != null)
			mGLView.setZoomable(bStatus);
	}

	/**
	 * Reports a failed connect: it clears the connected flag and cancels any playback open waiting
	 * for this connection. All view work goes through mHandler messages, to hide progress and show
	 * the failure dialog with the string in arg1.
	 */
	private void FailToConnect() {
		Log.i(TAG, "connect error -_-");
		mApp.m_bConnected = false;
		// An alarm's playback waiting for this connection is dropped.
		mHandler.removeMessages(HAVE_PLAYBACK);
		// Progress dismiss
		mHandler.sendEmptyMessage(180);
		Message m = Message.obtain();
		// Message dialog show
		m.what = 176;
		m.arg1 = R.string.connetFailed;
		mHandler.sendMessage(m);
	}

	/**
	 * Stops all channels, clears the GL panel, releases audio, and lets the application dispose
	 * the peer, stream and dispatcher. Errors are only logged, so callers are never interrupted by
	 * a failed teardown.
	 */
	private void PeerDisconnect() {
		try {
			if (mStream != null) {
				mStream.setChannelMask(0, 0);
			}
			
			mGLView.clean();
			
			Log.i(TAG,"RemoteDVR DISCONNECT, PEERSTREAM_SET_CHANNELS_MASK: videoMask=0, audioMask=0");
			
			Log.i(TAG,"PeerDisconnect Release audio render and call dispose all");

			if (mAudioRender != null) {
				mAudioRender.release();
				mAudioRender = null;
			}

			mApp.disposeAll();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the Event object that carries out peer work: create and connect, release, the
	 * push-notification toggle, disconnect, stream selection and channel masks. Its results reach
	 * the views only through mHandler, mContext's handler or runOnUiThread.
	 */
	private void InitialzeEvent() {

		mEvent = new Event(this) {

			@Override
			public void HandleMessage(Message msg) {

				switch (msg.what) {

				case PEER_CREATE_AND_CONNECT: {
					// data is the bundle from DoConnect, with _id, name, host, port, user,
					// password and method, and optionally NReconnect.
					Bundle data = msg.getData();
					Log.i("__Event__", "PEER_CREATE_AND_CONNECT="
							+ data.getString("_id") + ", "
							+ data.getString("user") + ":****@"
							+ data.getString("host") + ":"
							+ data.getString("port") + " method : " 
							+ data.getString("method"));

					// A request without a device id fails immediately.
					if (data.getString("_id") == null) {
						FailToConnect();
						break;
					}

					// The previous audio render is released and any existing peer disposed before
					// a new peer is created.
					if (mAudioRender != null) {
						mAudioRender.release();
					}
					
					if (mPeer != null)
					{
						mApp.disposeAll();
					}
					
					String sHost = "";
					String sPass = "";
					String sUser = "";
					String sName = "";
					String sMethod = "";
					String sTempID = "";
					String sTempPort = "";
					Integer nID = 0;
					Integer nPort = 0;
					
					boolean bNeedToChangeConnection = false;
					
					// NReconnect reuses the credentials that the last connect saved in the
					// application. If those cannot be parsed, for example because they were never
					// set, the bundle values are used and saved instead.
					if( data.getBoolean("NReconnect", false) ){
						try{
							nID = Integer.parseInt(((RemoteDVRApplication) getApplication()).m_sLastID);
							nPort = Integer.parseInt(((RemoteDVRApplication) getApplication()).m_sLastPort);
							sHost = ((RemoteDVRApplication) getApplication()).m_sLastHost;
							sUser = ((RemoteDVRApplication) getApplication()).m_sLastUser;
							sPass = ((RemoteDVRApplication) getApplication()).m_sLastPass;
							sName = ((RemoteDVRApplication) getApplication()).m_sLastName;
							sMethod = ((RemoteDVRApplication) getApplication()).m_sLastMethod;
						}
						catch (Exception e) { 	
							sTempID = data.getString("_id");
							sTempPort = data.getString("port");
							// An empty _id becomes 0 and an empty port becomes 80. Other values go
							// through Integer.parseInt and throw if they are not numeric.
							nID = sTempID.equals("")?0:Integer.parseInt(data.getString("_id"));
							nPort = sTempPort.equals("")?80:Integer.parseInt(data.getString("port"));
							sHost = data.getString("host");
							sUser = data.getString("user");
							sPass = data.getString("password");
							sName= data.getString("name");
							sMethod = data.getString("method");
							
							if(sMethod == null || sMethod.equals("")){
								sMethod = getResources().getString(R.string.connectmethod1);
								data.putString("method",sMethod);
							}
							
							((RemoteDVRApplication) getApplication()).m_sLastID = nID.toString();
							((RemoteDVRApplication) getApplication()).m_sLastHost = sHost;
							((RemoteDVRApplication) getApplication()).m_sLastName = sName;
							((RemoteDVRApplication) getApplication()).m_sLastPort = nPort.toString();
							((RemoteDVRApplication) getApplication()).m_sLastUser = sUser;
							((RemoteDVRApplication) getApplication()).m_sLastPass = sPass;
							((RemoteDVRApplication) getApplication()).m_sLastMethod = sMethod;
						}
					}else {
						// Same parsing and saving as the fallback above. The saved values feed the
						// next NReconnect request.
						sTempID = data.getString("_id");
						sTempPort = data.getString("port");
						nID = sTempID.equals("")?0:Integer.parseInt(data.getString("_id"));
						nPort = sTempPort.equals("")?80:Integer.parseInt(data.getString("port"));
						sHost = data.getString("host");
						sUser = data.getString("user");
						sPass = data.getString("password");
						sName= data.getString("name");
						sMethod = data.getString("method");
						
						if(sMethod == null || sMethod.equals("")){
							sMethod = getResources().getString(R.string.connectmethod1);
							data.putString("method",sMethod);
						}
						
						((RemoteDVRApplication) getApplication()).m_sLastID = nID.toString();
						((RemoteDVRApplication) getApplication()).m_sLastHost = sHost;
						((RemoteDVRApplication) getApplication()).m_sLastName = sName;
						((RemoteDVRApplication) getApplication()).m_sLastPort = nPort.toString();
						((RemoteDVRApplication) getApplication()).m_sLastUser = sUser;
						((RemoteDVRApplication) getApplication()).m_sLastPass = sPass;
						((RemoteDVRApplication) getApplication()).m_sLastMethod = sMethod;
					}
					
					// A host without a dot is a P2P UID: connect through the TUTK tunnel
					if (sHost.indexOf(".") <= 0) {
						m_bLastConnectionIsTUTK = true;
						
						// Any earlier tunnel session and mapping are torn down before the agent is
						// initialized again.
						DestroyTUTK();
						m_nTUTKInit = m_TUTKHandler.P2PTunnelAgentInitialize(4);
						Log.i("__Event__", "TUTK init return = "+m_nTUTKInit);
						
						 String sUsername = "Tutk.com";
						 String sPassword = "P2P Platform";
						 
						 // Each padding loop runs until its string reaches 64 characters. A longer
						 // value is left as it is.
						 if(sUsername.length() < 64)
						 {
							 while(sUsername.length() < 64)
							 {
								sUsername += '\000';
							 }
						 }
						 
						 if(sPassword.length() < 64)
						 {
							 while(sPassword.length() < 64)
							 {
								sPassword += '\000';
							 }
						 }
						 
						 Log.i("__Event__", "TUTK id = "+sUsername+" Password = "+ sPassword);
						 byte[] baAuthData = (sUsername + sPassword).getBytes();
						 int[] pnErrFromDeviceCB = new int[1];

						 m_nTUTKID = m_TUTKHandler.P2PTunnelAgent_Connect(sHost,
									baAuthData,  // authentication string: 64 bytes username + 64 bytes password
									baAuthData.length, 
									pnErrFromDeviceCB);
						 Log.i("__Event__", "P2PTunnelAgent_Connect id="+m_nTUTKID);
						 Log.i("__Event__", "P2PTunnelAgent_Connect Error Message = "+pnErrFromDeviceCB[0]);
						 
						 // A non-negative session id means the tunnel is up. Otherwise host and
						 // port stay unchanged, and the socket check below tries the original host
						 // string.
						 if (m_nTUTKID >= 0) {
							 int ret = m_TUTKHandler.P2PTunnel_SetBufSize(m_nTUTKID,
									 m_nTUTKBufSize
										);
							 Log.i("__Event__", "P2PTunnel_SetBufSize SID["+ m_nTUTKID+"], result=>"+ret);
							
							 m_nTUTKIndex = m_TUTKHandler.P2PTunnelAgent_PortMapping(
									 m_nTUTKID,
									 m_nTUTKPort,
									 nPort
								);
							 Log.i("__Event__", "P2PTunnelAgent_PortMapping "+ nPort+" = "+m_nTUTKIndex);
							 
							 // From here on the peer connects to the local end of the mapping.
							 // m_Bundle is rewritten too, so later HTTP requests built from it
							 // (Z-Wave, control popup) go through the tunnel.
							 sHost = "127.0.0.1";
							 nPort = m_nTUTKPort;
							 
							 m_Bundle.putString("host", sHost);
							 m_Bundle.putString("port",Integer.toString(nPort));  
						 }
					} else {
						m_bLastConnectionIsTUTK = false;
					}
						
					//Connect
					boolean connected = false;
					boolean reachable = false;
					//Check if the IP is reachable or not
					Socket socket = null;
					try {
						socket = new Socket(sHost, nPort);
						reachable = true;
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (socket != null)
							try {
								// An error while closing the probe socket also counts as
								// unreachable.
								socket.close();
							} catch (IOException e) {
								e.printStackTrace();
								reachable = false;
							}
					}
					
					if(reachable){
						// The method is read again because the request bundle may lack one; the
						// default is written back into the bundle.
						sMethod = data.getString("method");
						if(sMethod == null || sMethod.equals("")){
							sMethod = getResources().getString(R.string.connectmethod1);
							data.putString("method",sMethod);
						}
						
						// ONVIF devices try ONVIF first and fall back to the native type. A
						// successful fallback stores the first method in m_Bundle and marks it to
						// be saved.
						if ( GetConnectionMethod(sMethod) == ICatchEnumConnectionMethod.IC_METHOD_ONVIF) {
							connected = CreateOnvPeer(sHost, nPort, sUser, sPass, "ONVIF", false,ICatchEnumConnectionMethod.IC_METHOD_ONVIF);
							if(!connected){
								mApp.disposePeer();
								connected = CreatePeer(sHost, nPort, sUser, sPass, "Maya_Mobile",false);
								if (connected){
									int resId = getResources().getIdentifier("connectmethod1", "string", getPackageName());
									sMethod = getResources().getString(resId);
									m_Bundle.putString("method", sMethod);
									bNeedToChangeConnection = true;
								}
								
							}
						}else {
	
							// Other methods try the native type first. Z-Wave initialization
							// starts in the background whenever the created peer reports Z-Wave
							// support.
							connected = CreatePeer(sHost, nPort, sUser, sPass, "Maya_Mobile",false);
							
							if( IsSupportZWave() ) {
								//Init ZWave Here
								new ICatchThreadZWaveDevice().execute(sHost,Integer.toString(nPort),sUser,sPass,
										"","ZWaveInit","","","","");	
							}
							
							// The ONVIF fallback is skipped for tunnel connections. A successful
							// fallback stores the second method and marks it to be saved.
							if (!connected && !m_bLastConnectionIsTUTK) {
								mApp.disposePeer();
								connected = CreateOnvPeer(sHost, nPort, sUser, sPass, "ONVIF", false,ICatchEnumConnectionMethod.IC_METHOD_ONVIF);
								if (connected){
									int resId = getResources().getIdentifier("connectmethod2", "string", getPackageName());
									sMethod = getResources().getString(resId);
									m_Bundle.putString("method", sMethod);
									bNeedToChangeConnection = true;
								}
							}
							
						}
					}else {
						connected = false;
						mHandler.sendEmptyMessage(ICatchZWaveActivity.ZWAVE_INIT_FAILED);
					}
					
					// The flag stays false unless the connect succeeded.
					mApp.m_bConnected = false;

					if (connected) {
						
						Log.i("__Event__", "DEBUG Peer Connected: enter");
						 
						mApp.m_bConnected = true;	
						
						// Push-notification support and registration are read once per connection.
						// The control popup uses these values when it is built.
						mIsPushNotificationSupported = IsSupportPushNotification();
						mIsPushNotificationRegistered = IsPushNotificationRegistered();
						
						mHasRelayPemission = mPeer.hasPermission(0);
						
						DismissDialog();
						
						Log.i("__Event__", "connect ok ^_^, notify: supported="+Boolean.toString(mIsPushNotificationSupported)
								+", registered="+Boolean.toString(mIsPushNotificationRegistered)
								+", relay permission="+Boolean.toString(mHasRelayPemission) );
						
						// Host and port are remembered in the preference, so doNotification can
						// tell whether a notification is for the connected device.
						mPreference.setHost(sHost);
						mPreference.setPort(nPort.toString());
						
						// Stores the channel count, firmware version and UUID on the device's row.
						// A negative id skips this.
						int id = nID;
						if (id >= 0 && mPeer != null)
							updateDVRListIconAndVersionAndUuid(id, mPeer.getChannels().length, mPeer.getVersion(), mPeer.getDeviceUUID());
							
						// If stream setup fails, the peer is dropped, marked for reconnect on
						// resume, and the login page opens.
						if (PeerNativeObjectInitialize(true) == false){
							
							PeerDisconnect();
							m_bIsTempPaused = true;
							Log.i("__Event__", "peer failed to init deleted temp");
							gotoLoginPage();
						}
						
						// ONVIF connections switch the preference to its IP-camera settings before
						// the visual layout is initialized from it.
						if(GetConnectionMethod(sMethod) == ICatchEnumConnectionMethod.IC_METHOD_ONVIF)
							mPreference.SetPreferenceForIPCam();
								
						mGLView.initializeVisual(mPeer.getChannels().length,mPreference.getDivide(),mPreference.getVideoChbits());
						
						SetPreparing(false);
						
						// Credentials are stored on the peer for Twoway_Start. The user name is
						// lower-cased and all whitespace is removed.
						mPeer.save_peer_host = sHost;  
						mPeer.save_peer_pass = sPass;
						mPeer.save_peer_port = nPort;	
						String sTempUsrName = sUser.toLowerCase(Locale.getDefault());
						sTempUsrName = sTempUsrName.replaceAll("\\s","");
						mPeer.save_peer_user = sTempUsrName;
						
						// AlertWhenDeviceWantToChangeConnectionMethod writes the method that
						// worked back to the stored device row.
						if (bNeedToChangeConnection){
							AlertWhenDeviceWantToChangeConnectionMethod();
						}
					} else {
						FailToConnect();
					}

					// If the connect came from a notification, the matching view opens now that
					// the peer exists. A failed connect never opens it.
					if ((msg.arg1 == RemoteDVRActivity.NOTIFICATION_PLAY || msg.arg1 == RemoteDVRActivity.NOTIFICATION_LIVE) && connected) {
						Message m = Message.obtain();
						m.what = msg.arg1;
						m.setData(data);					
						mContext.getHandler().sendMessage(m);
					}
					
					// The progress bar is hidden on the UI thread whatever the outcome.
					runOnUiThread(new Runnable()
					{
					    @Override
					    public void run()
					    {
					    	if(findViewById(R.id.progressBar) != null)
					    		findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
					    }
					});

				}
					break;

				case PEER_NATIVEOBJECT_RELEASE: {
					Log.i("__Event__", "PEER_NATIVEOBJECT_RELEASE");
					PeerNativeObjectRelease();
				}
					break;

				case PEER_NOTIFICATION_ENABLE: {
					Log.i("__Event__", "NOTIFICATION_ENABLE="
							+ Boolean.toString((Boolean) msg.obj));
					EnableNotification((Boolean) msg.obj);
				}
					break;

				case PEER_DISCONNECT:
					PeerDisconnect();
					break;

				case PEERSTREAM_SET_ACTIVE:		
					Log.i("__Event__", "PEERSTREAM_SET_ACTIVE="+msg.arg1);
					
					// Without a stream the request is dropped. The dispatcher gets the same value
					// through setHQ, and the UI handler swaps the stream buttons.
					if (mStream != null) {
						mStream.setActive(msg.arg1);
						mDispatcher.setHQ(msg.arg1);
						
						mStreamActive = msg.arg1;
						
						mContext.getHandler().sendEmptyMessage(HANDLE_STREAM_SETACTIVE);
					}
					break;
					
				case PEERSTREAM_SET_CHANNELS_MASK:
				try {
					
					Log.i("__Event__","RemoteDVR SET_CHANNELS_MASK, PEERSTREAM_SET_CHANNELS_MASK: videoMask="+ msg.arg1+ ", audioMask="+ msg.arg2);
					
					mGLView.clean();
					
					// If the stream is not ready, it waits 2 s once and checks again. If it is
					// still not ready, the mask is not applied.
					if((mStream == null) || !mApp.m_bConnected) {
						Log.w("__Event__", "stream is NULL or not connected");
						Thread.sleep(2000);
					}
					
					if((mStream != null) && mApp.m_bConnected){
						// In multi-channel layouts, stream 0 is made active before the mask is
						// set.
						if(mPreference.getDivide() > 1)
							mStream.setActive(0);
						mStream.setChannelMask(msg.arg1, msg.arg2);
					}
				} catch (Exception e) { e.printStackTrace();}
					break;

				default:
					Log.i("__Event__", "Unsupport Event=" + msg.what);
					break;
				}
			}
		};
	}
	
	/**
	 * Updates the device row whose URI the application maps from id. The channel count is stored
	 * as a string, with the version and UUID as given.
	 */
	private void updateDVRListIconAndVersionAndUuid(int id, int channel, String version, String uuid) {
		ContentValues values = new ContentValues();
		values.put("channel", Integer.toString(channel));
		values.put("version", version);
		values.put("uuid", uuid);
		Uri uri = mApp.getURIById(id);
		getContentResolver().update(uri, values, null, null);
	}

	/**
	 * Binds the home and snapshot buttons. It is called again after each layout reload, because
	 * the old button views are discarded.
	 */
	private void InitializeActionBar() {

		 //home
		 ImageButton home = (ImageButton) findViewById(R.id.button_home);
		 home.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				 
				try {		
					// Home tears the session down in this order: Z-Wave state, wait for a pending
					// connect, stop two-way audio, clear channel masks, release audio, close the
					// tunnel, drop the stream listener and the peer, then open the login page.
					mApp.ZWaveClean();
					
					int nRetry = 0;
					// Waits up to 3 times 300 ms for a pending connect. If it is still preparing,
					// the tunnel is closed and the login page opens without the rest of the
					// teardown.
					while (Preparing()) {
						if(nRetry < 3){
							Log.i(TAG, "RemoteDVR, Waiting for connection finish");
							nRetry++;
							System.gc();
							Thread.sleep(300);
						} else {
							DestroyTUTK();
							gotoLoginPage();
							return;
						}
					}
	
					if(m_bTwoWayActive && mStreamPopup!=null)
						mStreamPopup.DoTwoWayStop(RemoteDVRActivity.this);
	
					if (mStream != null) {					
						Log.i(TAG,"RemoteDVR, PEERSTREAM_SET_CHANNELS_MASK: videoMask=0, audioMask=0");
						mStream.setChannelMask(0, 0);
					}
					
					Log.i(TAG, "Release audio render and call dispose all");
	
					if (mAudioRender != null) {
						mAudioRender.release();
						mAudioRender = null;
					}
	
				} catch (Exception e) {
					e.printStackTrace();
				}
	
				// The tunnel is closed even if the block above threw part way.
				DestroyTUTK();
				try {
					mStream.deleteStreamListener();
					Log.i(TAG,"Sleep 1500ms to make sure Onvif is off");
					// Disconnects and marks the temp pause unless m_bForceNoDisconnect is set.
					DoDeleteIfNeeded();
	
					Thread.sleep(1500);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				System.gc();
				try {
                     Thread.sleep(1000);
                     } catch (Exception e) {
                          e.printStackTrace();
                     }
				
				gotoLoginPage();			
			}
		});
		 		 
		 // snapshot
		 ImageButton snapshot = (ImageButton) findViewById(R.id.button_snapshot);
		 snapshot.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View v) {
				 				 
				long nCurTime = System.nanoTime();
				
				// Accepts the first click, or a click more than m_nClickThreshold ms after the
				// last accepted one. The threshold is converted to nanoseconds in int arithmetic,
				// which holds values up to 2147 ms. Example: with a 500 ms threshold, a click 300
				// ms after the last is ignored.
				if(0 == m_nPreviousTime || (nCurTime - m_nPreviousTime) > m_nClickThreshold * 1000000) {		
					findViewById(R.id.pnlFlash).setVisibility(View.VISIBLE);
		    
					// The flash panel fades from fully opaque to transparent over m_nAnimDuration
					// ms and is hidden when the fade ends.
					AlphaAnimation fade = new AlphaAnimation(1, 0);
					fade.setDuration(m_nAnimDuration);
					
					fade.setAnimationListener(new Animation.AnimationListener() 
					{
						@Override 
				    	public void onAnimationEnd(Animation anim) 
						{
							findViewById(R.id.pnlFlash).setVisibility(View.GONE);
						}
						@Override 
				   	 	public void onAnimationRepeat(Animation anim) {
						} 
				    	@Override 
						public void onAnimationStart(Animation anim) 
				    	{ 
				    	}		    	
					});
					
					findViewById(R.id.pnlFlash).startAnimation(fade); 
					m_nPreviousTime = nCurTime;
					// The snapshot uses the config loaded by InitScreenshot for folder, name,
					// number, extension and compression.
					mGLView.DoSnapshot(m_screenshotConf);
				}
			 }
		});
	}

	/**
	 * Runs on PANEL_INIT after a connect or layout change. It needs m_Bundle, because it reads the
	 * connection method from it.
	 */
	private void InitializePanel() {
		// Initialize root
		InitializePopupExceptControl();
		InitializePopupControl();

		// Initialize 1x1 2x2 3x3 4x4
		InitDivide();

		// Enable divide buttons by channel count
		try {
			if (mApp.getPeer() != null) {
				// The channel count decides which layouts are offered. 1 disables 2x2, 3x3 and
				// 4x4. 4 disables 3x3 and 4x4. 8 or 9 allows 3x3 but not 4x4. 10, 16, 20 and 32
				// allow both. Any other count leaves the buttons as the layout defines them.
				switch (mApp.getPeer().getChannels().length) {
				case 1:
					Init1Channels();
					break;
				case 4:
					Init4Channels();
					break;
				case 8:
				case 9:
					Init8Channels();
					break;
				case 10:
					Init10Channels();
					break;
				case 16:
					Init16Channels();
					break;
				case 20:
					Init20Channels();
					break;
				case 32:
					Init32Channels();
					break;
				default:
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// search
		TextView search = (TextView) findViewById(R.id.button_search);
		search.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mSearchPopup != null)							
					mSearchPopup.show(v);
			}
		});

		// control
		TextView control = (TextView) findViewById(R.id.button_control);
		control.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mControlPopup != null)							
					mControlPopup.show(v);
			}
		});
		
		// stream
		TextView mainStream = (TextView) findViewById(R.id.button_mainStream);
		TextView subStream = (TextView) findViewById(R.id.button_subStream);
		subStream.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mStreamPopup != null)							
					mStreamPopup.show(v);
			}
		});
		mainStream.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mStreamPopup != null)							
					mStreamPopup.show(v);
			}
		});

		// Exactly one stream button shows the current stream: main when mStreamActive is 1, sub
		// when it is 0. Both open the same popup.
		mainStream.setVisibility(mStreamActive == 1? View.VISIBLE:View.INVISIBLE);
		subStream.setVisibility(mStreamActive == 0? View.VISIBLE:View.INVISIBLE);
		
		
		// status
		TextView status = (TextView) findViewById(R.id.button_status);
		status.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mStatusPopupPort != null) {
					// Portrait and landscape each have their own status popup. Other orientations
					// show none.
					int orientation = RemoteDVRActivity.this.getResources()
							.getConfiguration().orientation;
					if (orientation == Configuration.ORIENTATION_PORTRAIT) {
						mStatusPopupPort.show(v);
					} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
						mStatusPopupLand.show(v);
					}
				}
			}
		});
		
		// ONVIF connections get no 2x2 button, search or status. Every other method enables them.
		if (GetConnectionMethod(m_Bundle.getString("method")) != ICatchEnumConnectionMethod.IC_METHOD_ONVIF) {

			if (findViewById(R.id.button_2x2) != null)
				findViewById(R.id.button_2x2).setEnabled(true);
			
			if (search != null)
				search.setEnabled(true);
	
			if (status != null)
				status.setEnabled(true);
		
		} else {

			if (findViewById(R.id.button_2x2) != null)
				findViewById(R.id.button_2x2).setEnabled(false);
			
			if (search != null)
				search.setEnabled(false);
	
			if (status != null)
				status.setEnabled(false);
		}
		
		// The stream popup adapts its sound controls to the method, defaulting to the first method
		// when none is stored.
		String sMethod = m_Bundle.getString("method");
		
		if(sMethod == null)
			sMethod = getResources().getString(R.string.connectmethod1);
		
		if(mStreamPopup != null)
			mStreamPopup.DoSoundUI(GetConnectionMethod(sMethod));
	}

	/**
	 * Single-channel recorders get no multi-view layouts. Each button is checked for null before
	 * it is disabled.
	 */
	private void Init1Channels() {

		if (findViewById(R.id.button_2x2) != null)
			findViewById(R.id.button_2x2).setEnabled(false);

		if (findViewById(R.id.button_3x3) != null)
			findViewById(R.id.button_3x3).setEnabled(false);

		if (findViewById(R.id.button_4x4) != null)
			findViewById(R.id.button_4x4).setEnabled(false);
	}

	private void Init4Channels() {
		findViewById(R.id.button_3x3).setEnabled(false);
		findViewById(R.id.button_4x4).setEnabled(false);
	}
	
	private void Init8Channels() {
		findViewById(R.id.button_3x3).setEnabled(true);
		findViewById(R.id.button_4x4).setEnabled(false);
	}

	private void Init10Channels() {
		findViewById(R.id.button_3x3).setEnabled(true);
		findViewById(R.id.button_4x4).setEnabled(true);
	}
	
	private void Init16Channels() {
		findViewById(R.id.button_3x3).setEnabled(true);
		findViewById(R.id.button_4x4).setEnabled(true);
	}

	private void Init20Channels() {
		findViewById(R.id.button_3x3).setEnabled(true);
		findViewById(R.id.button_4x4).setEnabled(true);
	}
	
	private void Init32Channels() {
		findViewById(R.id.button_3x3).setEnabled(true);
		findViewById(R.id.button_4x4).setEnabled(true);
	}

	/**
	 * Wires the layout buttons. A click switches to 1, 4, 9 or 16 views through gotoNextVisual and
	 * sets zoom, which is allowed only in single view. A long click opens that layout's page
	 * popup. Clicks do nothing until the control popup exists.
	 */
	private void InitDivide() {
		final TextView _1x1 = (TextView) findViewById(R.id.button_1x1);
		// Two single-view buttons share one place. The PTZ variant shows when the current
		// channel's PTZ is enabled, and the plain one otherwise.
		final TextView _1x1ptz = (TextView) findViewById(R.id.button_1x1_ptz);
		TextView _2x2 = (TextView) findViewById(R.id.button_2x2);
		TextView _3x3 = (TextView) findViewById(R.id.button_3x3);
		TextView _4x4 = (TextView) findViewById(R.id.button_4x4);

		_1x1.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				if (m1x1PopupPort != null)
					m1x1PopupPort.show(v);
				return true;
			}
		});

		_1x1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mControlPopup != null) {
					mControlPopup.SetZoomEnable(true);
					gotoNextVisual(1);
				}
			}
		});
											
		_1x1ptz.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				if (m1x1PopupPort != null)
					m1x1PopupPort.show(v);
				return true;
			}
		});
		
		_1x1ptz.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mControlPopup != null) {
					mControlPopup.SetZoomEnable(true);
					gotoNextVisual(1);
				}
			}
		});
		
		// Control UI for 1x1
		try {
			// The visual id must index an existing channel. Native connections take the PTZ from
			// that channel, and ONVIF connections take the peer's own PTZ.
			if (mApp != null && mApp.getPeer() != null && mPreference.getVisualID() < mApp.getPeer().getChannels().length) {
				PeerPTZ ptz = null;
				if (GetConnectionMethod(m_Bundle.getString("method")) != ICatchEnumConnectionMethod.IC_METHOD_ONVIF) {
					ptz = mApp.getPeer().getChannels()[mPreference.getVisualID()].getVideo().getPTZ();
				} else {
					if (mApp.getPeer().getPTZ() != null) {
						ptz = mApp.getPeer().getPTZ();
					}
				}
				
				if (ptz != null) {
					_1x1.setVisibility(ptz.getEnabled() ? View.INVISIBLE : View.VISIBLE);
					_1x1ptz.setVisibility(!ptz.getEnabled() ? View.INVISIBLE : View.VISIBLE);
				}
				// PTZ and zoom controls are offered only in single view.
				if (mPreference.getDivide() == 1) {
					if (ptz != null) {
						mControlPopup.SetPTZEnable(ptz.getEnabled());
					}
					mControlPopup.SetZoomEnable(true);
				} else {
					if (ptz != null) {
						mControlPopup.SetPTZEnable(false);
					}
					mControlPopup.SetZoomEnable(false);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, (e.getMessage() == null) ? "mPreference null": e.getMessage());
		}

		_2x2.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				if (m2x2PopupPort != null)
					m2x2PopupPort.show(v);
				return true;
			}
		});

		_2x2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mControlPopup != null) {
					mControlPopup.SetZoomEnable(false);
					gotoNextVisual(4);
				}
			}
		});

		_3x3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mControlPopup != null) {
					mControlPopup.SetZoomEnable(false);
					gotoNextVisual(9);
				}
			}
		});

		_3x3.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				if (m3x3Popup != null)
					m3x3Popup.show(v);
				return true;
			}
		});

		_4x4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mControlPopup != null) {
					mControlPopup.SetZoomEnable(false);
					gotoNextVisual(16);
				}
			}
		});

		_4x4.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				if (m4x4Popup != null)
					m4x4Popup.show(v);
				return true;
			}
		});
	}

	/**
	 * Drops the popups whose size depends on the channel count, so they are rebuilt for the next
	 * device; the search and stream popups are kept. The push flags reset until the next connect
	 * reads them again.
	 */
	private void ReInitializePopupRelatedDVR() {

		mStatusPopupPort = null;
		mStatusPopupLand = null;
		m1x1PopupPort = null;
		m1x1PopupLand = null;
		m2x2PopupPort = null;
		m2x2PopupLand = null;
		m3x3Popup = null;
		m4x4Popup = null;
		mControlPopup = null;

		mIsPushNotificationRegistered = false;
		mIsPushNotificationSupported = false;
	}
	
	/**
	 * Called on the UI thread when a listener update changes a node. The panel is rebuilt only for
	 * on/off outputs, in portrait, while the panel is open. The -1 keeps the current panel height.
	 */
	public void ChangeZWaveValueOf(int nIndex){		
		if( IsSupportZWave() && mApp.m_bIsZWavePanelOpened && 
				mApp.ZWaveIsOutputTB(mApp.m_ZWaveList.get(nIndex)) && 
				this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			CreateZWavelBottomPanel(-1);
		}	
	}
	
	/**
	 * Starts with the live controls visible and the Z-Wave panel closed. It then replaces the
	 * listener on the peer with a fresh one.
	 */
	private void InitializeZWaveBottomPanel() {
		LinearLayout LivePanel = (LinearLayout) findViewById(R.id.panel_live);
		LinearLayout iSmartPanel = (LinearLayout) findViewById(R.id.panel_live_bottom_zwave);
		mApp.m_bIsZWavePanelOpened = false;
		LivePanel.setVisibility(View.VISIBLE);
		iSmartPanel.setVisibility(View.GONE);
		
		m_zwaveListener = null;
		createNewListener();
		
		if(mApp.getPeer() != null && m_zwaveListener != null)
			mApp.getPeer().setZWaveMessageOccurredListener(m_zwaveListener);
	}
	
	/**
	 * Handles a successful mode query. A node already in manual mode (Enable "True") gets its new
	 * value sent at once. Otherwise the user is asked first; on Yes the node is switched to manual
	 * and then set, and on No the toggle is put back.
	 */
	private void DoSetUIValue(Object obj , boolean bIsSensor){
		DissmissWaitingDialog();
		
		ICatchZWaveNode nodeActive = (ICatchZWaveNode)obj;
		final int nDevID = nodeActive.m_nTPos;
		
		if(nodeActive.m_sTEnable.equals("True")){		
			
			// On/off outputs flip between 255 and 0. Example: a current "255" sends "0". Other
			// nodes send m_nDimmerNewVal.
			if(mApp.ZWaveIsOutputTB(mApp.m_ZWaveList.get(nodeActive.m_nTPos))){
				m_sStatus = m_sStatus.equals("255") ? "0" : "255";			
			} else {
				m_sStatus = Integer.toString(m_nDimmerNewVal);
			}
				
			String sHost = m_Bundle.getString("host");
			String sPort = m_Bundle.getString("port");
			String sAcc = m_Bundle.getString("user").toLowerCase(Locale.getDefault());
			String sPass = m_Bundle.getString("password");
			String sCommand = "<ManualNodeAction NodeID='"+m_sNodeID+"' Action='"+m_sStatus+"'/>";
			// Argument order for ICatchThreadZWaveDevice: host, port, user, password, app name,
			// action, then four options. For SetCommand the options are the command, the update
			// flag, the list position and the value. The empty update flag skips reply parsing.
			new ICatchThreadZWaveDevice().execute(sHost,sPort,sAcc,sPass,"","SetCommand",sCommand,"",Integer.toString(nodeActive.m_nTPos),m_sStatus);	
			
		} else {
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
            String sAlert = "This node is on auto mode, if you change the status, it will automatically become manual mode, are you sure?";
            String sYes =  "Yes";
            String sNo =  "No";

            builder1.setMessage(sAlert)
                   .setCancelable(false)
                   .setPositiveButton(sYes, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                    	   
                    	    ShowWaitingDialog("Connecting");
                    	    
                    	   	// SetMode first rewrites the action-group configuration so the node
                    	   	// becomes manual, and then sends the on/off command built below.
                    	   	String sCommand = "<Groups> <Manual> <Node NodeID='"+m_sNodeID+"' Enable='True'/></Manual></Groups>";

                    		if (mApp.ZWaveIsOutputTB(mApp.m_ZWaveList.get(nDevID))) {
								m_sStatus = m_sStatus.equals("255") ? "0": "255";
							} else {
								m_sStatus = Integer.toString(m_nDimmerNewVal);
							}

							String sHost = m_Bundle.getString("host");
							String sPort = m_Bundle.getString("port");
							String sAcc = m_Bundle.getString("user").toLowerCase(Locale.getDefault());
							String sPass = m_Bundle.getString("password");
							String sCommandOnOff = "<ManualNodeAction NodeID='" + m_sNodeID	+ "' Action='" + m_sStatus + "'/>";
							new ICatchThreadZWaveDevice().execute(sHost, sPort, sAcc, sPass, "", "SetMode", sCommand,
										sCommandOnOff, Integer.toString(nDevID), m_sStatus);
                       }
                   })
                   .setNegativeButton(sNo, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                    	   
                    	   // No restores the toggle to the state it had before the click.
                    	   if(m_sStatus.equals("255"))
								m_tb.setChecked(true);
                    	   else 
                    		   m_tb.setChecked(false);
                    	   
                           dialog.cancel();
                       }
                   });
            
            AlertDialog alert11 = builder1.create();
            alert11.show();
		}
	}
	
	/**
	 * Starts a toggle. It records the node id and current value (switch, or alarm when switch is
	 * -1), shows the waiting dialog, and queries the node's mode. The reply reaches DoSetUIValue
	 * through ZWAVE_GETMODE_OK, or the failure handler.
	 */
	private void BottomZWaveTBClicked(final int nIndex){

			m_sNodeID = Integer.toString(mApp.m_ZWaveList.get(nIndex).m_nID);
			m_sStatus = mApp.m_ZWaveList.get(nIndex).m_nSwitch != -1 ? 
					Integer.toString(mApp.m_ZWaveList.get(nIndex).m_nSwitch) : 
					Integer.toString(mApp.m_ZWaveList.get(nIndex).m_nAlarm);
			
			String s = m_sStatus.equals("255") ? "0" : "255";
			
		    ShowWaitingDialog("Waiting..");	
			String sHost = m_Bundle.getString("host");
			String sPort = m_Bundle.getString("port");
			String sAcc = m_Bundle.getString("user").toLowerCase(Locale.getDefault());
			String sPass = m_Bundle.getString("password");
			new ICatchThreadZWaveDevice().execute(sHost,sPort,sAcc,sPass,"","GetMode", Integer.toString(nIndex),"",Integer.toString(nIndex),s);	
	}
	
	/**
	 * Swaps the live controls and the Z-Wave panel, and flips the shared open flag that the other
	 * Z-Wave methods check.
	 */
	private void ChangePanelClicked() {
		LinearLayout LivePanel = (LinearLayout) findViewById(R.id.panel_live);
		LinearLayout iSmartPanel = (LinearLayout) findViewById(R.id.panel_live_bottom_zwave);
		RemoteDVRApplication curApp = (RemoteDVRApplication) getApplication();
		if(!curApp.m_bIsZWavePanelOpened){
			LivePanel.setVisibility(View.GONE);
			iSmartPanel.setVisibility(View.VISIBLE);
		} else {
			LivePanel.setVisibility(View.VISIBLE);
			iSmartPanel.setVisibility(View.GONE);
		}
		
		curApp.m_bIsZWavePanelOpened = !curApp.m_bIsZWavePanelOpened;		
	}
	
	/**
	 * Builds one horizontally scrolling row. The panel-switch button comes first, then a named
	 * column for each trigger device, with a toggle for on/off outputs.
	 */
	private void DoReInitZWaveLandscapeBottomPanel(LinearLayout ll){
	
		HorizontalScrollView hsv = new HorizontalScrollView(this);
	    LayoutParams hsvlp = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
	    hsvlp.weight = 1;
	    hsv.setLayoutParams(hsvlp);

	    LinearLayout llhor = new LinearLayout(this);
	    LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	    lp.weight = 1;
		llhor.setLayoutParams(lp);
		llhor.setOrientation(LinearLayout.HORIZONTAL);
	    
	    hsv.addView(llhor);
		
		// Starting at -1 reserves the first pass for the switch button.
		for(int count = -1; count < mApp.m_ZWaveList.size(); count++){
			
			if(count == -1){
				Button changePanel = new Button(this);
				LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);     
				params.weight = 0.02f;
				params.gravity = Gravity.LEFT;
				changePanel.setLayoutParams(params);
				changePanel.setText(getResources().getString(R.string.smartpanel));
				 
				 Drawable drawableTop = getResources().getDrawable( R.drawable.selector_button_zwave_panel );
		         changePanel.setCompoundDrawablesWithIntrinsicBounds(null, drawableTop, null, null);
		          
				changePanel.setBackground(null);		
				changePanel.setTextColor(getResources().getColor(R.color.textCol));
				
				if(llhor != null)
					llhor.addView(changePanel);
				
				changePanel.setOnClickListener(new View.OnClickListener() { 
			        public void onClick(View v) { 
			        	ChangePanelClicked();
			        } 
			    });
			} else {
								
				if(mApp.ZWaveIsTrigger(mApp.m_ZWaveList.get(count))){
			
					LinearLayout newLayoutVertical = new LinearLayout(this);
					newLayoutVertical.setLayoutParams(lp);
					newLayoutVertical.setOrientation(LinearLayout.VERTICAL);
					
					TextView tv = new TextView(this);
					LayoutParams tvparams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);     
					tvparams.weight = 1;
					tvparams.gravity = Gravity.CENTER;
					tvparams.topMargin = 10;
					tv.setLayoutParams(tvparams);
					tv.setLines(1);
					tv.setGravity(Gravity.CENTER);
			                   
					tv.setText(mApp.m_ZWaveList.get(count).m_sName);
					newLayoutVertical.addView(tv);
					
					if(mApp.ZWaveIsOutputTB(mApp.m_ZWaveList.get(count))){
				
						ToggleButton tb = new ToggleButton(this);
			            LayoutParams bparams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);            
			            bparams.weight = 1;
			            bparams.gravity = Gravity.CENTER;
			            tb.setLayoutParams(bparams);
						tb.setTag(m_nFlag + count);
							
						m_sStatus = mApp.m_ZWaveList.get(count).m_nSwitch != -1 ? 
								Integer.toString(mApp.m_ZWaveList.get(count).m_nSwitch) 
								: Integer.toString(mApp.m_ZWaveList.get(count).m_nAlarm);
						// Initial checked state: 255 is on, any other value off. The value is the
						// switch, or the alarm when the switch is -1.
						if(m_sStatus.equals("255"))
							tb.setChecked(true);
						else
							tb.setChecked(false);
						
						tb.setOnClickListener(new View.OnClickListener() {
			                 public void onClick(View v) {
			                      Integer nPos = ((Integer) v.getTag() - m_nFlag);
			                      BottomZWaveTBClicked(nPos);
				                  m_tb = (ToggleButton) v;
			                 }
			            });                    
						newLayoutVertical.addView(tb);	
					}
					llhor.addView(newLayoutVertical);
				}
			}
		}
		
		ll.addView(hsv);
	}
	
	/**
	 * Builds a vertically scrolling grid with up to four entries per row. The switch button takes
	 * the first slot.
	 */
	private void DoReInitZWavePortraitBottomPanel(LinearLayout ll){
		
		ScrollView sv = new ScrollView(this);
	    LayoutParams svlp = new LayoutParams(LayoutParams.FILL_PARENT,0);
	    svlp.weight = 1;
	    sv.setLayoutParams(svlp);

	    LinearLayout llver = new LinearLayout(this);
	    LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	    lp.weight = 1;
	    llver.setLayoutParams(lp);
	    llver.setOrientation(LinearLayout.VERTICAL);
	    
	    sv.addView(llver);
		
	    LinearLayout tempLayout = null;
	    int nMax = 4;
	    int nDeviceNum = 0;
	    
		for(int count = -1; count < mApp.m_ZWaveList.size(); count++){
			
			// Start a new row every nMax devices
			if(nDeviceNum % nMax == 0){
				LinearLayout newLayout = new LinearLayout(this);
				newLayout.setLayoutParams(lp);
				newLayout.setOrientation(LinearLayout.HORIZONTAL);
				llver.addView(newLayout);
				tempLayout = newLayout;
			}
			
			if(nDeviceNum == 0){
				nDeviceNum++;
				
				Button changePanel = new Button(this);
				LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);     
				params.weight = 0.02f;
				params.gravity = Gravity.LEFT;
				changePanel.setLayoutParams(params);
				changePanel.setText(getResources().getString(R.string.smartpanel));
				 
				 Drawable drawableTop = getResources().getDrawable( R.drawable.selector_button_zwave_panel );
		         changePanel.setCompoundDrawablesWithIntrinsicBounds(null, drawableTop, null, null);
		          
				changePanel.setBackground(null);		
				changePanel.setTextColor(getResources().getColor(R.color.textCol));
				
				if(tempLayout != null)
					tempLayout.addView(changePanel);
				
				changePanel.setOnClickListener(new View.OnClickListener() { 
			        public void onClick(View v) { 
			        	ChangePanelClicked();
			        } 
			    });
				
			} else {			
				if(mApp.ZWaveIsTrigger(mApp.m_ZWaveList.get(count))){
					nDeviceNum++;
					
					LinearLayout newLayoutVertical = new LinearLayout(this);
					newLayoutVertical.setLayoutParams(lp);
					newLayoutVertical.setOrientation(LinearLayout.VERTICAL);
					
					TextView tv = new TextView(this);
					LayoutParams tvparams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);     
					tvparams.weight = 1;
					tvparams.gravity = Gravity.CENTER;
					tvparams.topMargin = 10;
					tv.setLayoutParams(tvparams);
					tv.setLines(1);
					tv.setGravity(Gravity.CENTER);
			                   
					tv.setText(mApp.m_ZWaveList.get(count).m_sName);
					newLayoutVertical.addView(tv);
					
					if(mApp.ZWaveIsOutputTB(mApp.m_ZWaveList.get(count))){
				
			            ToggleButton tb = new ToggleButton(this);
			            LayoutParams bparams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);            
			            bparams.weight = 1;
			            bparams.gravity = Gravity.CENTER;
			            tb.setLayoutParams(bparams);
						tb.setTag(m_nFlag + count);
							
						m_sStatus = mApp.m_ZWaveList.get(count).m_nSwitch != -1 ? 
								Integer.toString(mApp.m_ZWaveList.get(count).m_nSwitch) 
								: Integer.toString(mApp.m_ZWaveList.get(count).m_nAlarm);
							if(m_sStatus.equals("255"))
								tb.setChecked(true);
							else
								tb.setChecked(false);
							
							tb.setOnClickListener(new View.OnClickListener() {
				                 public void onClick(View v) {
				                      Integer nPos = ((Integer) v.getTag() - m_nFlag);
				                      
									  BottomZWaveTBClicked(nPos);
										
									  m_tb = (ToggleButton) v;
				                 }
				            });
						
						newLayoutVertical.addView(tb);
					}
				
					tempLayout.addView(newLayoutVertical);
					
				}
			}
		}
		
		ll.addView(sv);
	}
	
	/**
	 * Rebuilds the panel only when Z-Wave is supported and the panel is open. In portrait, nHeight
	 * sets the panel height, and -1 keeps it.
	 */
	public void CreateZWavelBottomPanel(int nHeight) {

		if( IsSupportZWave() && mApp.m_bIsZWavePanelOpened ){
			
			LinearLayout ll = (LinearLayout) findViewById(R.id.panel_live_bottom_zwave);
			ll.removeAllViews();
			
			if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
				
				if(nHeight != -1){
					FrameLayout.LayoutParams llparams = (FrameLayout.LayoutParams) ll.getLayoutParams();
					llparams.height = nHeight;
				}		
			
				DoReInitZWavePortraitBottomPanel(ll);
			} else {
				DoReInitZWaveLandscapeBottomPanel(ll);
			}
		}
	}
	
	private void DissmissWaitingDialog(){	
		if(m_waitDialog.isShowing())
			m_waitDialog.cancel();		
	}
	
	/**
	 * Creates a new non-cancelable dialog only when none is showing, so repeated calls keep a
	 * single dialog.
	 */
	private void ShowWaitingDialog(String sTitle){
		
		if(m_waitDialog == null || !m_waitDialog.isShowing()){ 		
		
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
	}
	
	/**
	 * Created once per connection; ReInitializePopupRelatedDVR and onConfigurationChanged clear
	 * it. It receives the push, relay and connection data read at connect, with the user name
	 * lower-cased.
	 */
	private void InitializePopupControl() {
		if (mControlPopup == null) {
			mControlPopup = new PopupWindowControl(this, R.layout.popup_control);
			mControlPopup.InitializeNotificationButton(mIsPushNotificationSupported, mIsPushNotificationRegistered);
			mControlPopup.InitializeRelay(mHasRelayPemission);

			if(m_Bundle != null){
				String sHost = m_Bundle.getString("host");
				String sPort = m_Bundle.getString("port");
				String s = (m_Bundle.getString("user") != null)?m_Bundle.getString("user").toLowerCase(Locale.getDefault()):"";
				String sPass = m_Bundle.getString("password");
				mControlPopup.SetConnectionData(sHost, sPort, s, sPass);
				
			}
			if (IsSupportZWave()) {
				mControlPopup.ZWaveSupported();
				Log.i(TAG, "ZWave Supported");
			} else {
				mControlPopup.ZWaveUnsupported();
				Log.w(TAG, "ZWave UnSupported");
			}
		}
		// A popup left open from before is dismissed.
		if (mControlPopup.isShowing()) {
			mControlPopup.dismiss();
		}
	}

	/**
	 * Creates any missing channel popups, sized from the peer's channel count (1 when the count is
	 * unknown), and closes any that are showing. Nothing happens without a peer.
	 */
	private void InitializePopupExceptControl() {
		synchronized (this) {
			Peer peer = mApp.getPeer();

			if (mApp.getPeer() != null) {
				int channelCount = 1;
				if (peer.getChannels() != null) {
					channelCount = peer.getChannels().length;
				}

				if (mSearchPopup == null) {
					mSearchPopup = new PopupWindowSearch(this,
							R.layout.popup_search);
				}
				
				if (mStreamPopup == null) {
					mStreamPopup = new PopupWindowStream(this,
							R.layout.popup_stream);
				}
				
				if (mStatusPopupPort == null) {
					mStatusPopupPort = new PopupWindowStatus(this,
							R.layout.popup_status, channelCount);
				}
				if (mStatusPopupLand == null) {
					mStatusPopupLand = new PopupWindowStatus(this,
							R.layout.popup_status, channelCount);
				}
				if (m1x1PopupPort == null) {
					m1x1PopupPort = new PopupWindow1x1Channel(this,
							R.layout.popup_1x1, channelCount);
				}
				if (m1x1PopupLand == null) {
					m1x1PopupLand = new PopupWindow1x1Channel(this,
							R.layout.popup_1x1, channelCount);
				}
				// Page counts round up. Example: 10 channels give ceil(10/4) = 3 pages of 2x2,
				// ceil(10/8) = 2 pages of the 8-channel layout, and ceil(10/16) = 1 page of 4x4.
				if (m2x2PopupPort == null) {
					m2x2PopupPort = new PopupWindow2x2Channels(this,
							R.layout.popup_2x2,
							(int) (Math.ceil(channelCount / 4.0)));
				}
				if (m2x2PopupLand == null) {
					m2x2PopupLand = new PopupWindow2x2Channels(this,
							R.layout.popup_2x2,
							(int) (Math.ceil(channelCount / 4.0)));
				}
				if (m3x3Popup == null) {
					m3x3Popup = new PopupWindow3x3Channels(this,
							R.layout.popup_8ch,
							(int) (Math.ceil(channelCount / 8.0)));
				}
				if (m4x4Popup == null) {
					m4x4Popup = new PopupWindow4x4Channels(this,
							R.layout.popup_4x4,
							(int) (Math.ceil(channelCount / 16.0)));
				}

				if (mSearchPopup.isShowing()) {
					mSearchPopup.dismiss();
				}
				if (mStatusPopupPort.isShowing()) {
					mStatusPopupPort.dismiss();
				}
				if (mStatusPopupLand.isShowing()) {
					mStatusPopupLand.dismiss();
				}
				if (m1x1PopupPort.isShowing()) {
					m1x1PopupPort.dismiss();
				}
				if (m1x1PopupLand.isShowing()) {
					m1x1PopupLand.dismiss();
				}
				if (m2x2PopupPort.isShowing()) {
					m2x2PopupPort.dismiss();
				}
				if (m2x2PopupLand.isShowing()) {
					m2x2PopupLand.dismiss();
				}
				if (m3x3Popup.isShowing()) {
					m3x3Popup.dismiss();
				}
				if (m4x4Popup.isShowing()) {
					m4x4Popup.dismiss();
				}
			}
		}
	}
	
	/**
	 * Request code 1; the chosen device comes back in onActivityResult.
	 */
	private void gotoLoginPage() {
		Intent intent = new Intent(RemoteDVRActivity.this, TabsActivity.class);
		startActivityForResult(intent, 1);
	}

	private void SetGotoLoginPage(boolean value) {
		mApp.setGotoLoginPage(value);
	}
	
	private boolean GetGotoLoginPage() {
		return mApp.getGotoLoginPage();
	}
	
	private void AlertWithOneButton(String sAlert , String sYes){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        builder.setMessage(sAlert)
               .setCancelable(false)
               .setPositiveButton(sYes, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                   }
               });
        
        AlertDialog alert = builder.create();
        alert.show();
	}
	
	/**
	 * UI handler. It is created on the calling thread's looper, which is the main thread because
	 * onCreate calls it. It receives codes from the Event object, native listeners, AsyncTasks and
	 * UI code, and does all the view work for them.
	 */
	private void InitialzeAndHandleMessage(final Context context) {
		mHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {

				switch (msg.what) {
				case CHANNELNAME_SET:
					Log.i(TAG, "CHANNELNAME_SET");
					TextView channelName = (TextView) findViewById(R.id.text_channelName);
					// The title comes from getChannelName for the current divide and visual id.
					channelName.setText(getChannelName(
							mPreference.getDivide(),
							mPreference.getVisualID()));
					break;
				case PANEL_INIT:
					Log.i(TAG, "PANEL_INIT");
					InitializePanel();
					break;
				case AUDIO_PAUSE:
					Log.i(TAG, "AUDIO_PAUSE");
					isplaymusic = false;
					if (mAudioRender != null)
						mAudioRender.pause();
					break;
					
				case AUDIO_PLAY:
					Log.i(TAG, "AUDIO_PLAY");
					isplaymusic = true;
					if (mAudioRender != null)
						mAudioRender.play();
					break;
					
				case TWOWAY_START:
					Log.i(TAG, "TWOWAY_START");
					m_bTwoWayActive = true;
					// Opens the two-way session first, then starts the capture thread that feeds
					// it.
					Twoway_Start();
					Twoway_Send();
					break;
					
				case TWOWAY_STOP:
					Log.i(TAG, "TWOWAY_STOP");
					try{
						m_bTwoWayActive = false;
						Twoway_Stop();
					} catch(InterruptedException e){
						e.printStackTrace();
					}
					break;
					
				// Codes 176 to 180 drive the shared dialog and the progress bar: show the dialog
				// with the message in arg1, dismiss it, set its message, show progress, and hide
				// progress.
				case 176: {
					Log.i(TAG, "MESSAGE_DIALOG_SHOW");
					ShowDialog(msg.arg1);
				}
					break;

				case 177: {
					Log.i(TAG, "MESSAGE_DIALOG_DISMISS");
					DismissDialog();
				}
					break;

				case 178: {
					Log.i(TAG, "MESSAGE_DIALOG_SET_MESSAGE");
					SetDialogMessage(msg.arg1);
				}
					break;

				case 179: {
					Log.i(TAG, "PROGRESS_SHOW");
					
					if(findViewById(R.id.progressBar) != null)
			    		findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
				}
					break;

				case 180: {
					Log.i(TAG, "PROGRESS_DISMISS");
					
					if(findViewById(R.id.progressBar) != null)
			    		findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
				}
					break;

				// Confirms a notification (msg.obj is its Intent) only when connected and not
				// preparing.
				case 4357: {
					Log.i(TAG, "NOTIFICATION_PLAY_CONFIRM");
					if ( mApp.m_bConnected && !Preparing()) {
						final Intent intent = (Intent) msg.obj;
						onNotificationConfirm(intent, context);
					}
				}
					break;

				case NOTIFICATION_PLAY: {
					Log.i(TAG, "NOTIFICATION_PLAY");
					DoNotificationPlay(msg.getData());
				}
					break;

				case NOTIFICATION_LIVE: {
					Log.i(TAG, "NOTIFICATION_LIVE");
					DoNotificationLive(msg.getData());
				}
					break;

				case NOTIFICATION_VIEW_UPDATE: {
					Log.i(TAG, "NOTIFICATION_VIEW_UPDATE");
					if(mControlPopup != null)
						mControlPopup.InitializeNotificationButton(
								mIsPushNotificationSupported,
								mIsPushNotificationRegistered);
				}
					break;
				case HANDLE_EVENT_VLOSS: {
					Log.i(TAG, "HANDLE_EVENT_VLOSS");

					try {
						// The status popups may not exist yet when an event arrives, so they are
						// created on demand.
						if (mStatusPopupPort == null
								|| mStatusPopupLand == null)
							InitializePopupExceptControl();

						VideoLossChangedEventArgs args = (VideoLossChangedEventArgs) msg.obj;
						if (args != null && mStatusPopupPort != null
								&& mStatusPopupLand != null) {
							mStatusPopupPort.updateChannelVideoLossStatus(
									args.getActive(), args.getDeactive());
							mStatusPopupLand.updateChannelVideoLossStatus(
									args.getActive(), args.getDeactive());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
					break;

				case HANDLE_EVENT_MOTION: {
					Log.i(TAG, "HANDLE_EVENT_MOTION");
					try {

						if (mStatusPopupPort == null
								|| mStatusPopupLand == null)
							InitializePopupExceptControl();

						VideoMotionChangedEventArgs args = (VideoMotionChangedEventArgs) msg.obj;
						mStatusPopupPort.updateChannelMotionStatus(
								args.getActive(), args.getDeactive());
						mStatusPopupLand.updateChannelMotionStatus(
								args.getActive(), args.getDeactive());

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
					break;

				// mStreamActive was set by the Event handler just before this code was posted.
				case HANDLE_STREAM_SETACTIVE: {
					Log.i(TAG, "HANDLE_STREAM_SETACTIVE");
					
					findViewById(R.id.button_mainStream).setVisibility(mStreamActive == 1? View.VISIBLE:View.INVISIBLE);
					findViewById(R.id.button_subStream).setVisibility(mStreamActive == 0? View.VISIBLE:View.INVISIBLE);
				}
					break;

				// No recorded video: the notification's channel opens live instead.
				case DONT_HAVE_PLAYBACK:
					Log.i(TAG,"GOTO_LIVE");
					DoNotificationLive(m_bBundle);
					break;
					
				// Playback waits until the connection is ready, polling every 500 ms.
				case HAVE_PLAYBACK:
					Log.i(TAG,"GOTO_PLAYBACK");
					if (!mApp.m_bConnected || Preparing())
						mHandler.sendEmptyMessageDelayed(HAVE_PLAYBACK, 500);
					else
						DoNotificationPlay(m_bBundle);
					break;
	
				case GOTO_LOGINPAGE:
					Log.i(TAG,"GOTO_LOGINPAGE");
					gotoLoginPage();
					break;
					
				case ZWAVE_OPERATION_SUCCESS:
					Log.i(TAG,"ZWAVE_OPERATION_SUCCESS");
					DissmissWaitingDialog();
					break;
					
				case ZWAVE_OPERATION_FAILED:
					Log.w(TAG,"Operation FAILED");
					DissmissWaitingDialog();
					AlertWithOneButton(getString(R.string.commandfailed),"OK");
					break;
					
				case ICatchZWaveActivity.ZWAVE_GET_MESSAGE:
					Log.i(TAG,"ZWAVE_GET_MESSAGE");
					break;
					
				case ZWAVE_GETMODE_OK:
					Log.i(TAG,"GET MODE OK");
					DoSetUIValue(msg.obj,false);
					break;
					
				// Failure restores the toggle from m_sStatus, because the user's click already
				// changed its checked state.
				case ZWAVE_GETMODE_FAIL:
					Log.i(TAG,"GET MODE FAIL");
					DissmissWaitingDialog();
					AlertWithOneButton(getString(R.string.commandfailed),"OK");
										
					runOnUiThread(new Runnable() {
						@Override
						public void run() {

							if (m_sStatus.equals("255"))
								m_tb.setChecked(true);
							else
								m_tb.setChecked(false);
						}
					});
					break;
					
				// Replaces the shared Z-Wave list with the parsed devices, marks Z-Wave as
				// initialized, and refreshes the live pane.
				case ICatchZWaveActivity.ZWAVE_INIT_SUCCESS:
					Log.i(TAG,"Init OK");
					mApp.m_ZWaveList.clear();
					mApp.m_ZWaveList.addAll((ArrayList<ICatchStructZWaveCore>) msg.obj);
					mApp.m_bIsZWaveInit = true;
					((ICatchZWaveLivePane) getFragmentManager().findFragmentById(R.id.zwave_live_pane)).refreshList();
					break;
					
				// A failed init leaves the list as it was but marks it uninitialized, so listener
				// updates stop rebuilding the panel.
				case ICatchZWaveActivity.ZWAVE_INIT_FAILED:
					Log.w(TAG,"ZWave Init FAILED");
					mApp.m_bIsZWaveInit = false;
					break;
					
				case ICatchZWaveActivity.ZWAVE_DO_TAMPER:
					Log.i(TAG,"Entering ZWAVE_DO_TAMPER");
					AlertWithOneButton("Someone has wrecked your door", "I understand");
					break;
					
				case ICatchZWaveActivity.ZWAVE_DO_DOOR_ENTER_ON_ALARM_MODE:
					Log.i(TAG,"Entering ZWAVE_DO_DOOR_ENTER_ON_ALARM_MODE");
					AlertWithOneButton("We detect strange behaviour", "I will check it");
					break;
					
				default: {
					break;
				}
				}
				return true;
			}
		});
	}
	
	/**
	 * Runs on its own thread. It checks the device and reads any existing registration. If none
	 * exists, it registers with a sender id chosen by the package suffix and tries up to three
	 * times.
	 */
	protected void RegisterGCM() {

		final Context context  = this;
		
		new Thread() {
			public void run() {
				try {
					GCMRegistrar.checkDevice(context);
					mRegisterId = GCMRegistrar.getRegistrationId(context);

					Log.i(TAG, "register device to GCM=" + mRegisterId);

					int nRetryNum = 0;
					while (mRegisterId.length() == 0 && nRetryNum < 3) {

						String sSenderID = "YOUR_GCM_SENDER_ID";
						String sPackage = context.getResources().getString(
								R.string.rootPackName);
						String sRoot = "remote.iWatchDVR";
						// The suffix is the part of rootPackName after the remote.iWatchDVR
						// prefix. Example: the prefix followed by "X" gives "X".
						String sFinalPackage = sPackage.substring(sRoot
								.length());

						m_sAppName = sFinalPackage;

						Log.i(TAG, "FINAL GCM PACKAGE=" + sFinalPackage);
						if (sFinalPackage.equals("AURATEC2")) {
							sSenderID = "YOUR_GCM_SENDER_ID";
						} else if (sFinalPackage.equals("iWatchDVR2")) {
							sSenderID = "YOUR_GCM_SENDER_ID";
						} else if (sFinalPackage.equals("Finest")) {
							sSenderID = "YOUR_GCM_SENDER_ID";
						} else if (sFinalPackage.equals("Brighton")) {
							sSenderID = "YOUR_GCM_SENDER_ID";
						} else if (sFinalPackage.equals("iView")) {
							sSenderID = "YOUR_GCM_SENDER_ID";
						} else if (sFinalPackage.equals("ZilrWatch")) {
							sSenderID = "YOUR_GCM_SENDER_ID";
						} else if (sFinalPackage.equals("Netviewer")) {
							sSenderID = "YOUR_GCM_SENDER_ID";
						} else if (sFinalPackage.equals("AuraComm")) {
							sSenderID = "YOUR_GCM_SENDER_ID";
						} else if (sFinalPackage.equals("Vantech")) {
							sSenderID = "YOUR_GCM_SENDER_ID";
						} else if (sFinalPackage.equals("LynDVR")) {
							sSenderID = "YOUR_GCM_SENDER_ID";
						} else if (sFinalPackage.equals("Axero")) {
							sSenderID = "YOUR_GCM_SENDER_ID";
						} else if (sFinalPackage.equals("Verox")) {
							sSenderID = "YOUR_GCM_SENDER_ID";
						}

						Log.i(TAG, "SENDER ID=" + sSenderID);
						
						GCMRegistrar.register(context, sSenderID);
						mRegisterId = GCMRegistrar.getRegistrationId(context);
						Log.i(TAG, "register device to GCM=" + mRegisterId);
						nRetryNum++;
					}

					// After three empty results the user is told that registration failed.
					if (mRegisterId.length() == 0) {
						Log.i(TAG, "GCM_ERROR");
						
						AlertDialog.Builder builder = new AlertDialog.Builder(
								RemoteDVRActivity.this);
		
						String sAlert = getResources().getString(R.string.GCMFailed);
						String sYes = getResources().getString(R.string.ok);
				
						builder.setMessage(sAlert).setCancelable(true)
								.setPositiveButton(sYes,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												return;
											}
										});
						
						AlertDialog alert = builder.create();
						alert.show();			
					}
				} catch (Exception e) {
					
					// Exceptions show the same failure dialog, built on the UI thread.
					RemoteDVRActivity.this.runOnUiThread(new Runnable() {
			            @Override
			            public void run() {
							Log.i(TAG, "GCM_ERROR");
							
							AlertDialog.Builder builder = new AlertDialog.Builder(
									RemoteDVRActivity.this);
			
							String sAlert = getResources().getString(R.string.GCMFailed);
							String sYes = getResources().getString(R.string.ok);
							
							builder.setMessage(sAlert).setCancelable(false)
									.setPositiveButton(sYes,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													return;
												}
											});
							AlertDialog alert = builder.create();
							alert.show();
			            }
			        });
				}
			}
		}.start();
	}
	
	/**
	 * Uses the host, port and credentials stored on the peer at connect time. For tunnel
	 * connections that is the local mapped address.
	 */
	protected void Twoway_Start(){
		Peer mypeer = mApp.getPeer();

		String two_addr = mypeer.save_peer_host;
		String two_user = mypeer.save_peer_user;					
		String two_pass = mypeer.save_peer_pass;
		int two_port = mypeer.save_peer_port;

		Log.i(TAG, TAG + two_addr);
		Log.i(TAG, TAG + two_user);
		Log.i(TAG, TAG + "****");
		Log.i(TAG, TAG + Integer.toString(two_port));	
		
		mypeer.twowayInit(two_addr,two_port,two_user,two_pass); 
        mypeer.twowayBegin();
	}
	
	/**
	 * Starts a capture thread that reads microphone buffers, encodes them in fixed chunks, and
	 * sends each chunk over the two-way session until AAE.mRun turns false. The thread is kept on
	 * AAE so Twoway_Stop can join it.
	 */
	protected void Twoway_Send() {
		Log.i(TAG, "Twoway_Send()");
		AAE.mThread = new Thread() {
			@Override
			public void run() {
				Log.i(TAG, "Twoway_Send() - Thread");
				Peer mypeer = mApp.getPeer();
				
				mypeer.ADPCMEncoderInit(1, 16, AAE.m_nRate);	

				try {
					AAE.mRecorder.startRecording();
					AAE.mRun = true;
					while (AAE.mRun) {

						int readSize = AAE.mRecorder.read(AAE.mBuffer,
								0, AAE.mBuffer.length);

						if (readSize > 0) {
							int nADPCMBufLength = 640;
							int nTwoWayBufLength = 164;
						
							// Each pass takes 640 bytes from the capture buffer and reads them as
							// 320 little-endian 16-bit samples into the first half of a 640-sample
							// array. It then encodes that into 164 output bytes. Chunks are cut
							// while count times 640 is below AAE.m_nSize. Example: a size of 1280
							// gives two chunks.
							for (int count = 0; count * nADPCMBufLength < AAE.m_nSize; count++){
								
								short[] sADPCMBuf = new short[nADPCMBufLength];
								short[] sADPCMBufTemp = new short[320];
								byte[] bADPCMBuf = new byte[nADPCMBufLength];
								byte[] bTwoWayOutput = new byte[nTwoWayBufLength];
								
								System.arraycopy(AAE.mBuffer, count * nADPCMBufLength, bADPCMBuf, 0, nADPCMBufLength);
									
								ByteBuffer.wrap(bADPCMBuf).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(sADPCMBufTemp);
								System.arraycopy(sADPCMBufTemp, 0 ,sADPCMBuf , 0, 320);
								
								// Encode frame
						        mypeer.ADPCMEncoderProcess(sADPCMBuf, nADPCMBufLength, bTwoWayOutput, nTwoWayBufLength);   

						        //Send Audio
						        mypeer.twowaySendbuffer(bTwoWayOutput, nTwoWayBufLength); 
							}
						}
					}

					// The recorder stops once the loop ends. An exception skips this and is only
					// logged.
					AAE.mRecorder.stop();

				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, "Audio Error");
				}
			}
		};
		
		AAE.mThread.start();
	}
	
	/**
	 * Stops the encoder, waits for the capture thread to finish, and only then ends the session,
	 * so no buffer is sent after twowayEnd.
	 */
	protected void Twoway_Stop() throws InterruptedException {
		Log.i(TAG, "Twoway_Stop()");
		try{
			if (AAE != null) {
				AAE.stop();
				if (AAE.mThread != null) {
					AAE.mThread.join();
					if(mApp != null){
						Peer mypeer = mApp.getPeer();
						mypeer.twowayEnd(); 
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Clears the live channel masks, opens PlayActivity with the notification extras, and keeps
	 * the connection alive while that activity is in front.
	 */
	protected void DoNotificationPlay(Bundle data) {
		if (mStream != null)
			mStream.setChannelMask(0, 0);
		
		final Intent intent = new Intent(RemoteDVRActivity.this,PlayActivity.class);
		intent.putExtras(data);
		startActivity(intent);
		setNoDisconnected(true);
	}
	
	/**
	 * An NChannel of 0 or more opens single view on that channel, and a missing NChannel reads as
	 * 0. A negative value opens a grid of all channels, capped at 16. Example: 32 channels give
	 * the 16-view.
	 */
	protected void DoNotificationLive(Bundle data) {
		int channel = data.getInt("NChannel");

		if (channel >= 0) {
			gotoNextVisaul(1, channel);
		} else if (mApp.getPeer() != null
				&& mApp.getPeer().getChannels() != null) {
			int len = mApp.getPeer().getChannels().length;
			if (len > 16) {
				len = 16;
			}
			gotoNextVisual(len);
		}
	}
	
	public boolean IsSupportZWave() {
		return (mApp.getPeer()!= null) ? mApp.getPeer().isSupportedZWave() : false;
	}
	
	public boolean IsSupportPushNotification() {
		return (mApp.getPeer() != null) ? mApp.getPeer()
				.isSupportedPushNotification() : false;
	}

	public boolean IsPushNotificationRegistered() {
		return(mApp.getPeer() != null) ? mApp.getPeer()
				.isPushNotificationRegistered(mRegisterId) : false;
	}

	/**
	 * Posts the change to the Event object, where the registration runs. EnableNotification then
	 * reports back through NOTIFICATION_VIEW_UPDATE.
	 */
	public void EnablePushNotification(boolean enable) {
		Message msg = Message.obtain();
		msg.what = Event.PEER_NOTIFICATION_ENABLE;
		msg.obj = enable;
		mEvent.getHandler().sendMessage(msg);
	}

	protected void EnableNotification(boolean enable) {
		
		if (enable ^ mIsPushNotificationRegistered) { // enable and unregistered
			// or disable and registered

			if (enable) {
				try {

					// The device name sent to the recorder is the Bluetooth adapter name, or the
					// app name when the adapter reports none.
					BluetoothAdapter myDevice = BluetoothAdapter
							.getDefaultAdapter();
					String sName = myDevice.getName();
					if(sName == null)
						sName = getResources().getString(R.string.appName);
					
					Log.i(TAG, "Notif name : "+sName);
					mIsPushNotificationRegistered = mApp.getPeer().registerPushNotification(
							mRegisterId,sName);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {

				try {
					// The registered flag becomes false when unregistering succeeds and stays true
					// when it fails.
					mIsPushNotificationRegistered = !mApp.getPeer().unregisterPushNotification(
							mRegisterId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			mHandler.sendEmptyMessage(NOTIFICATION_VIEW_UPDATE);
		}
	}
	
	/**
	 * Current Z-Wave listener. onPause removes it from the peer, and InitializeZWaveBottomPanel
	 * replaces it.
	 */
	public NativeBaseObject.ZWaveMessageOccurredListener m_zwaveListener;
	
	private void createNewListener() {
		// Merges each message into the matching node of the shared Z-Wave list. It raises the
		// tamper and door-alarm alerts, and asks the UI thread to rebuild the panel when the
		// alarm, switch or tamper value changed.
		m_zwaveListener = new NativeBaseObject.ZWaveMessageOccurredListener() {
			@Override
			public void onZWaveMessageOccurred(NativeBaseObject object,
					ZWaveMessageOccurredEventArgs args) {
				int nScenarioType = args.getScenarioType();
				int nNodeID = args.getNodeID();
				int nAlarm = args.getAlarm();
				int nSwitch = args.getSwitch();
				int nTamper = args.getTamper();
				int nTemperature = args.getTemperature();

				Log.i(TAG, "ZWave message arrive node id = " + Integer.toString(nNodeID) + " ScenarioType = "
						+ Integer.toString(nScenarioType) + " Alarm = " + Integer.toString(nAlarm) + " Switch = "
						+ Integer.toString(nSwitch) + " Tamper = " + Integer.toString(nTamper) + " Temperature = "
						+ Integer.toString(nTemperature));

				for (int count = 0; count < mApp.m_ZWaveList.size(); count++) {

					if (mApp.m_ZWaveList.get(count).m_nID == nNodeID) {

						int nOldAlarm = mApp.m_ZWaveList.get(count).m_nAlarm;
						int nOldSwitch = mApp.m_ZWaveList.get(count).m_nSwitch;
						int nOldTamper = mApp.m_ZWaveList.get(count).m_nTamper;
						int nOldTemperature = mApp.m_ZWaveList.get(count).m_nTemperature;

						// -1 means the value did not change
						mApp.m_ZWaveList.get(count).m_nAlarm = nAlarm != -1 ? nAlarm
								: mApp.m_ZWaveList.get(count).m_nAlarm;
						mApp.m_ZWaveList.get(count).m_nSwitch = nSwitch != -1 ? nSwitch
								: mApp.m_ZWaveList.get(count).m_nSwitch;
						mApp.m_ZWaveList.get(count).m_nTamper = nTamper != -1 ? nTamper
								: mApp.m_ZWaveList.get(count).m_nTamper;
						mApp.m_ZWaveList.get(count).m_nTemperature = nTemperature != -1 ? nTemperature
								: mApp.m_ZWaveList.get(count).m_nTemperature;

						// A tamper value of 255 triggers the tamper alert.
						if (nTamper == 255) {
							Message msg = Message.obtain();
							msg.what = ICatchZWaveActivity.ZWAVE_DO_TAMPER;
							msg.obj = args;
							mHandler.sendMessage(msg);
						}

						// An alarm in scenario type 2 on a node whose generic and specific types
						// match the door-sensor constants triggers the alarm-mode alert.
						if (nScenarioType == 2
								&& nAlarm > 0
								&& mApp.m_ZWaveList.get(count).m_sGenericType.equals(ICatchZWaveActivity.sDoorSensorGeneric)
								&& mApp.m_ZWaveList.get(count).m_sSpecificType.equals(ICatchZWaveActivity.sDoorSensorSpecific)) {
							Message msg = Message.obtain();
							msg.what = ICatchZWaveActivity.ZWAVE_DO_DOOR_ENTER_ON_ALARM_MODE;
							msg.obj = args;
							mHandler.sendMessage(msg);
						}

						// A temperature change alone does not rebuild the panel. Nothing is
						// rebuilt before the list has been initialized.
						if (nOldAlarm != mApp.m_ZWaveList.get(count).m_nAlarm
								|| nOldSwitch != mApp.m_ZWaveList.get(count).m_nSwitch
								|| nOldTamper != mApp.m_ZWaveList.get(count).m_nTamper) {
							if (mApp.m_bIsZWaveInit) {
								
								final int nTempIndex = count;
								
								RemoteDVRActivity.this
								.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										ChangeZWaveValueOf(nTempIndex);
									}
								});
								
							}
						}
						// Only the first node with a matching id is updated.
						break;
					}
				}
			}
		};
	}
	

	/**
	 * Called at the start of every DoConnect phase. It creates a fresh preference, resets the GL
	 * panel, and clears the popups for the next device.
	 */
	protected void ReInitialize() {
		
		mPreference = mApp.createPreference();
		
		if (mGLView != null)
			mGLView.reset();	
		
		ReInitializePopupRelatedDVR();
	}
	
	/**
	 * On Wi-Fi it connects at once. Without Wi-Fi it asks whether to continue over mobile data and
	 * remembers a Yes in m_bIsInit. The trailing true tells DoConnect that the check is done.
	 * Without a connectivity service it connects at once.
	 */
	protected void checkConnectionStatus(){
		ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if (connMgr != null){
			NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (wifi.isAvailable()) {
				DoConnect(m_Bundle, m_nNotif,true);
			} else {
				if(!m_bIsInit){
					AlertDialog.Builder builder = new AlertDialog.Builder(RemoteDVRActivity.this);
			
					String sAlert = getResources().getString(R.string.alert3G);
					String sYes = getResources().getString(R.string.ok);
					String sNo = getResources().getString(R.string.cancel);
					
					builder.setMessage(sAlert).setCancelable(false)
							.setPositiveButton(sYes,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int id) {
											DoConnect(m_Bundle, m_nNotif,true);
											m_bIsInit = true;
										}
									}).setNegativeButton(sNo,new DialogInterface.OnClickListener() {
							           public void onClick(DialogInterface dialog, int id) {
							                dialog.cancel();
							                m_bIsInit = false;
							           }
					});
					
					AlertDialog alert = builder.create();
					alert.show();
				}else
					DoConnect(m_Bundle, m_nNotif,true);
			}
		}else
			DoConnect(m_Bundle, m_nNotif,true);	
	}
				
	/**
	 * Runs in two phases. A call with no flag, or with false, stores the data and notification
	 * type and runs the network check, which calls back with true. The second phase shows progress
	 * and posts PEER_CREATE_AND_CONNECT with the bundle. Example: DoConnect(bundle, 2, false),
	 * then checkConnectionStatus, then DoConnect(m_Bundle, 2, true).
	 */
	protected void DoConnect(Bundle data, int notificationWatchType,Boolean... bWifiAlreadyChecked) {
		
		// Clear old data
		ReInitialize();
		boolean bChecked = false;
		
		if(bWifiAlreadyChecked.length > 0)
			bChecked = bWifiAlreadyChecked[0];
		
		if(!bChecked){
			// Store the incoming data out
			m_Bundle = data;
			m_nNotif = notificationWatchType;
			
			checkConnectionStatus();
		} else {
			Log.i(TAG, "Entering DoConnect");
			// Show progress
			Message waitMsg = Message.obtain();
			waitMsg.what = 179;
			mHandler.sendMessage(waitMsg);
	
			// Create and connect peer
			Message connectMsg = Message.obtain();
			connectMsg.what = Event.PEER_CREATE_AND_CONNECT;
			connectMsg.setData(data);
			// Z-Wave state is marked uninitialized until the new connection loads it.
			mApp.m_bIsZWaveInit = false;
			
			// Notification view to open after connecting
			switch (notificationWatchType) {
			case PushNotificationWatchType.LIVE: {
				connectMsg.arg1 = NOTIFICATION_LIVE;
			}
				break;
	
			case PushNotificationWatchType.PLAYBACK: {
				connectMsg.arg1 = NOTIFICATION_PLAY;
			}
				break;
	
			default:
				break;
			}
	
			mEvent.sendMessage(connectMsg);
		}
	}
	
	/**
	 * Creates a native-type peer through the application, attaches the video-loss, motion and
	 * Z-Wave listeners, then connects. On success the Event object is bound to the new peer. On
	 * failure the peer stays created, and callers dispose it before trying another type.
	 */
	protected boolean CreatePeer(String host, int port, String user, String password, String type, boolean tryOthers) {
		boolean result = true;
		mApp.createPeer();
		
		// VideoLoss Changed
		mApp.getPeer().setVideoLossChangedListener(new NativeBaseObject.VideoLossChangedListener() {
			@Override
			public void onVideoLossChanged(NativeBaseObject object,
					VideoLossChangedEventArgs args) {
				Message msg = Message.obtain();
				msg.what = HANDLE_EVENT_VLOSS;
				msg.obj = args;
				mHandler.sendMessage(msg);
			}
		});

		// Video Motion Changed
		mApp.getPeer().setVideoMotionChangedListener(new NativeBaseObject.VideoMotionChangedListener() {
			@Override
			public void onVideoMotionChanged(NativeBaseObject object,
					VideoMotionChangedEventArgs args){
				Message msg = Message.obtain();
				msg.what = HANDLE_EVENT_MOTION;
				msg.obj = args;
				mHandler.sendMessage(msg);
			}
		});

		// ZWave
		if(m_zwaveListener == null) 
			createNewListener();
		
		if(m_zwaveListener != null && mApp.getPeer() != null) {
			mApp.getPeer().setZWaveMessageOccurredListener(m_zwaveListener);
		}

		if (mApp.getPeer().connect(host, port, user, password, type, true) == false) {
			result = false;
		} else {
			mEvent.setPeerObject();
		}

		return result;
	}
	
	/**
	 * Copies the device fields from a bundle into a ContentValues row, keeping each value as the
	 * bundle's string.
	 */
	protected ContentValues GenDateBaseContentItem(Bundle bundle){
		ContentValues values = new ContentValues();
		values.put("_id",bundle.getString("_id"));
		values.put("name", bundle.getString("name"));
		values.put("host", bundle.getString("host"));
		values.put("port",bundle.getString("port"));
		values.put("user", bundle.getString("user"));
		values.put("password", bundle.getString("password"));
		values.put("method", bundle.getString("method"));
		values.put("uuid",bundle.getString("uuid"));		
		return values;
	}
	
	/**
	 * Writes m_Bundle's current method to the stored device row, which is found by its numeric
	 * _id.
	 */
	private void AlertWhenDeviceWantToChangeConnectionMethod() {
		Uri uri = ((RemoteDVRApplication) getApplication()).getURI();
		int mId = Integer.parseInt(m_Bundle.getString("_id"));
		Uri _uri = ContentUris.withAppendedId(uri, mId);
		ContentValues values = new ContentValues();
		values.put("method", m_Bundle.getString("method"));
		getContentResolver().update(_uri, values, null, null);
	}
	
	/**
	 * Maps a method string to the enum by its position among the connectmethod1..N resources, with
	 * N read from connectmethodtotal. A match with connectmethodK returns values()[K-1]. A null or
	 * empty method, or an empty resource, gives ONVIF, and no match gives IC_UNKNOWN. Example:
	 * matching connectmethod2 returns the second constant.
	 */
	private ICatchEnumConnectionMethod GetConnectionMethod(String sMethod){
		int nTotalDropdown = Integer.parseInt(getResources().getString(R.string.connectmethodtotal));

		for(int count = 1; count <= nTotalDropdown;count++){
			int resId = getResources().getIdentifier("connectmethod"+count, "string", getPackageName());
			String sNeedle = getResources().getString(resId);
			
			if(sMethod == null || sNeedle == null || sMethod.equals("") || sNeedle.equals(""))
				return ICatchEnumConnectionMethod.IC_METHOD_ONVIF;
			else if(sMethod.equals(sNeedle))
				return ICatchEnumConnectionMethod.values()[count-1];
		}
		
		return ICatchEnumConnectionMethod.IC_UNKNOWN;
	}
	
	/**
	 * Works like CreatePeer, but creates the peer for the given method and attaches no event
	 * listeners.
	 */
	protected boolean CreateOnvPeer(String host, int port, String user, String password, String type, boolean tryOthers,ICatchEnumConnectionMethod nMethod) {
		boolean result = true;
		mApp.createPeer(nMethod);

		if (mApp.getPeer().connect(host, port, user, password, type, true) == false) {
			result = false;
		} else {
			mEvent.setPeerObject();
		}

		return result;
	}
	
	/**
	 * Single view uses the channel's own name, or CH01 when that slot is null. Grid views read
	 * string resources at offsets from the first id, so those strings must be numbered
	 * consecutively. Example: divide 4 with visual id 2 reads _2x2_ch0 + 2. A 9-channel device in
	 * 3x3 always uses one title. Errors return an empty name.
	 */
	protected String getChannelName(int divide, int visualID) {
		String channelName = "";
		try {
			if (divide == 1 && mApp.getPeer() != null &&
					mApp.getPeer().getChannels().length > visualID)
			{
				channelName = ((mApp.getPeer().getChannels()[visualID] != null)) ? 
						mApp.getPeer().getChannels()[visualID].getName()
						: "CH01";
			}

			else if (divide == 4) {
				channelName = getResources().getString(R.string._2x2_ch0 + visualID);
			}

			else if (divide == 9) {
				channelName = (mApp.getPeer().getChannels().length == 9)?
							getResources().getString(R.string._3x3_9ch_ch0):
							getResources().getString(R.string._3x3_ch0 + visualID);
			}
			
			else if (divide == 16) {
				channelName = getResources().getString(R.string._4x4_ch0 + visualID);
			}
			
			else
				{
				Log.i(TAG, "unsupport multiple name divde=" + divide);
				channelName = new String();
			}
		} catch (Exception ex) {
		}

		return channelName;
	}
	
	@Override
	public void gotoNextVisaul(int divide, int visualID) {
		if (mGLView != null && mApp != null && mHandler != null && mControlPopup != null
				&& mApp.getPeer() != null && mApp.getPeer().getChannels() != null
				&& mApp.getPeer().getChannels().length > 0
				&& GetConnectionMethod(m_Bundle.getString("method")) != ICatchEnumConnectionMethod.IC_METHOD_ONVIF) {
			PeerChannel[] chs = mApp.getPeer().getChannels();
			
			mGLView.nextVisual(divide, visualID);
			mGLView.SetTouchHandlerDivide(divide);
			mHandler.sendEmptyMessage(CHANNELNAME_SET);
			if (divide == 1) {
				int id = 0;
				if ( visualID >= chs.length) id = 0;
				else if ( visualID < 0) id = chs.length - 1;
				else id = visualID;
				
				PeerPTZ ptz = null;
				if (chs[id] != null) {
					ptz = chs[id].getVideo().getPTZ();
				} else {
					ptz = mApp.getPeer().getPTZ(); 
				}
				
				if (ptz != null) {
					findViewById(R.id.button_1x1)
							.setVisibility(
									ptz.getEnabled() ? View.INVISIBLE : View.VISIBLE);
					findViewById(R.id.button_1x1_ptz).setVisibility(
							!ptz.getEnabled() ? View.INVISIBLE : View.VISIBLE);
					mControlPopup.SetPTZEnable(ptz.getEnabled());	
				}
				else {
					findViewById(R.id.button_1x1)
							.setVisibility(View.VISIBLE);
					findViewById(R.id.button_1x1_ptz).setVisibility(
							View.INVISIBLE);
					mControlPopup.SetPTZEnable(false);
				}
				mControlPopup.SetZoomEnable(true);
			} else {
				mControlPopup.SetPTZEnable(false);
				mControlPopup.SetZoomEnable(false);
			}
		}
	}

	@Override
	public void gotoNextVisual(int divide) {
		mGLView.nextVisual(divide);
		mHandler.sendEmptyMessage(CHANNELNAME_SET);
		mGLView.SetTouchHandlerDivide(divide);

		if (divide == 1 && mApp != null && mApp.getPeer() != null &&
				mApp.getPeer().getChannels().length > mPreference.getVisualID()) {
			PeerPTZ ptz;
			if (GetConnectionMethod(m_Bundle.getString("method")) != ICatchEnumConnectionMethod.IC_METHOD_ONVIF) {
				ptz = mApp.getPeer().getChannels()[mPreference
																			.getVisualID()].getVideo().getPTZ();
			}
			else
				ptz = mApp.getPeer().getPTZ();
			
			if(ptz != null) {
				mControlPopup.SetPTZEnable(ptz.getEnabled());
			
				findViewById(R.id.button_1x1).setVisibility(
						ptz.getEnabled() ? View.INVISIBLE : View.VISIBLE);
				findViewById(R.id.button_1x1_ptz).setVisibility(
						!ptz.getEnabled() ? View.INVISIBLE : View.VISIBLE);
			}
		} else {
			
			mControlPopup.SetPTZEnable(false);
		}
	}

	@Override
	public int getOnTouchChannel(int x, int y) {
		int channelID = -1;
		if (mPreference.getDivide() == 1) {
			channelID = -1;
		} else {
			channelID = mGLView.getTouchChannel(mPreference.getDivide(),
					mPreference.getVisualID(), x, y);
		}

		return channelID;
	}

	@Override
	public int getNextDivide() {
		switch (mPreference.getDivide()) {
		case 1:
			return 4;
		case 4:
			return 9;
		default:
			return -1;
		}
	}

	@Override
	public Preference getPreference() {
		return mPreference;
	}

	@Override
	public void doNotification(Intent intent) {

		// Check preference
		String host = intent.getStringExtra("host");
		String port = intent.getStringExtra("port");
		int type = intent.getIntExtra("NType", 0);
		boolean reconnect = false;
		if (mPreference != null
				&& host.compareTo(mPreference.getHost()) == 0
				&& port.compareTo(mPreference.getPort()) == 0) {
			// Same device as the current connection
			reconnect = false;
		} else {
			reconnect = true;
		}
		// check connected
		if (mApp.m_bConnected == false && !Preparing() && reconnect) {
			SetPreparing(true);
			DoConnect(intent.getExtras(), type,false);
		} else {
			if(PushNotificationWatchType.PLAYBACK == type){					
				
				// Check Whether Video Is Exist 
				String sHost = intent.getStringExtra("host");
				String sPort = intent.getStringExtra("port");
				String sAcc = intent.getStringExtra("user");
				String sPass = intent.getStringExtra("password");
				m_bBundle = intent.getExtras();
				long lTime = m_bBundle.getLong("NDateTime");
				String sTime = Long.toString(lTime);
				
				new ICatchThreadCheckPlaybackVideo().execute(sHost,sPort,sAcc,sPass,m_sAppName,sTime);
			}else {
				switch (type) {
				case PushNotificationWatchType.LIVE: {
					DoNotificationLive(intent.getExtras());
				}
					break;
	
				case PushNotificationWatchType.PLAYBACK: {
					DoNotificationPlay(intent.getExtras());
				}
					break;
	
				default:
					Log.w(TAG, "Unsupport PushNotificationWatchType=" + type);
					break;
				}
			}
		}
	}

	protected void DoErrorOccurred() {
		((RemoteDVRApplication) getApplication()).OnErrorOccured();
	}

	/**
	 * With streamNeedCreate, it creates the audio render, the live stream for the stored method
	 * and a dispatcher sized by channel count and CPU count, and uses the saved channel masks.
	 * Otherwise it reuses the application's stream with the last active masks. It returns false
	 * only when no peer exists.
	 */
	@Override
	public boolean PeerNativeObjectInitialize(boolean streamNeedCreate) {
		
		boolean res = true;
		RemoteDVRApplication app = (RemoteDVRApplication) getApplication();
		int cpus = app.getAvailableProcessorNumber();
		Log.i(TAG, "__available cpu=" + cpus);

		if (mApp.getPeer() == null)
			res = false;
		else{
			int videoBits;
			int audioBits;

			if (streamNeedCreate) {
				mAudioRender = new AudioRender();
				String sMethod = m_Bundle.getString("method");		
				app.createLiveStream(GetConnectionMethod(sMethod));
				Log.i(TAG, "DEBUG_createLiveStream");
				app.createMediaDispatcher(mApp.getPeer()
						.getChannels().length, cpus, mGLView, mAudioRender);
				Log.i(TAG, "DEBUG_createMediaDispatcher");
				videoBits = mPreference.getVideoChbits();
				Log.i(TAG, "DEBUG_getVideoChbits");
				audioBits = mPreference.getAudioChBits();
				Log.i(TAG, "DEBUG_getAudioChbits");
			} else {
				videoBits = mPreference.getLastActiveVideoChbits();
				audioBits = mPreference.getLastActiveAudioChbits();
			}

			mStream = app.getStream();
			mDispatcher = app.getDispatcher();
			mStream.setDispatcher(mDispatcher);

			final RemoteDVRActivity activity = this;
			// VideoArrivedEvent
			mStream.setVideoArrivedEventListener(new NativeBaseObject.VideoArrivedEventListener() {
				@Override
				public void onVideoArrived(NativeBaseObject stream) {
					PeerStream s = (PeerStream) stream;
					// The first frame on a stream hides the progress bar. firstFrameGot limits
					// this to once per stream.
					if (s.firstFrameGot == false) {
						s.firstFrameGot = true;
						// Progress dismiss
						activity.sendUIMessage(180);
					}
				}
			});

			// AudioArrivedEvent
			mStream.setAudioArrivedEventListener(new NativeBaseObject.AudioArrivedEventListener() {
				
				@Override
				public void onAudioArrived(NativeBaseObject stream) {
				}
			});

			mStream.setChannelMask(videoBits, audioBits);

			// Only a newly created stream is started; a reused one just gets the new mask.
			if (streamNeedCreate)
				mStream.start();

			mHandler.sendEmptyMessage(CHANNELNAME_SET);
			mHandler.sendEmptyMessage(PANEL_INIT);
		}

		return res;
	}

	@Override
	public void PeerNativeObjectRelease() {
		try {
			if (mEvent != null){
				mEvent.DisposePeerAndSelf();
				mEvent = null;
			}
			mStream = null;
			mDispatcher = null;
			if (mAudioRender != null) {
				mAudioRender.release();
				mAudioRender = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
    private void InitializeTUTK() {
		m_TUTKHandler = new P2PTunnelAPIs(this);
	}
	
	/**
	 * Resets the index and init markers after closing, so a second call does nothing until a new
	 * tunnel is opened.
	 */
	private void DestroyTUTK() {
	
		if (m_TUTKHandler != null) {
			if (m_nTUTKIndex >= 0) {
				m_TUTKHandler.P2PTunnelAgent_StopPortMapping(m_nTUTKIndex);
				m_nTUTKIndex = -1;
			}

			if (m_nTUTKInit > -1) {
				m_TUTKHandler.P2PTunnelAgent_Disconnect(m_nTUTKID);
				m_TUTKHandler.P2PTunnelAgentDeInitialize();
				m_nTUTKInit = -1;
			}
		}
	}
	
	/**
	 * The tunnel callbacks only log the session id, error code and ports.
	 */
	@Override
	public void onTunnelStatusChanged(int nErrCode, int nSID) {
		Log.i(TAG, "TunnelStatusCB: SID[ "+nSID+"] ErrorCode["+nErrCode+"]");
	}

	@Override
	public void onTunnelSessionInfoChanged(sP2PTunnelSessionInfo object) {		
		Log.i(TAG, "P2PTunnel_SetBufSize SID["+object.getSID()+"] Port["+object.getRemotePort()+"], Current TUTK Port["+m_nTUTKPort+"]");
	}
	
	/**
	 * Runs one Z-Wave request per execute against the recorder's HTTP command endpoint. ZWaveInit
	 * loads the device list, GetMode reads the action groups, SetCommand sends a node action, and
	 * SetMode rewrites the configuration and then sends an action. Results are posted to mHandler.
	 */
	class ICatchThreadZWaveDevice extends AsyncTask<String, Void, Boolean> {

		/**
		 * Connect and read timeout for every request, 25000 ms.
		 */
		public final int m_nTimeout = 25000;
		public final String m_sURLCommand = "/dvr/cmd";
		ArrayList<ICatchStructZWaveCore> m_list;

		/**
		 * Parses the device list from the text after the CDATA marker. Each Device element with
		 * parseable attributes becomes an entry, and elements that fail to parse are skipped.
		 * Parsing stops at the inner DVR end tag, so the text after it is never read. An empty
		 * reply returns false.
		 */
		private boolean DoParseZWaveList(String sZWaveList) {
			try {
				m_list = new ArrayList<ICatchStructZWaveCore>();

				XmlPullParserFactory xmlparser = XmlPullParserFactory
						.newInstance();
				xmlparser.setNamespaceAware(true);

				XmlPullParser xpp = xmlparser.newPullParser();
				if (sZWaveList.equals("")) {
					return false;
				}

				String s = sZWaveList.substring(sZWaveList.indexOf("CDATA[") + 6);

				xpp.setInput(new StringReader(s));
				int eventType = xpp.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_DOCUMENT) {
						Log.i("Start document ", "start");
					} else if (eventType == XmlPullParser.END_DOCUMENT) {
						Log.i("End document ", "end");
					} else if (eventType == XmlPullParser.START_TAG) {
						Log.i("Start tag ", xpp.getName());
						String sToken = xpp.getName();
						if (sToken.compareTo("Device") == 0) {
							try {
								String sName = new String(xpp.getAttributeValue(null, "Alias"));
								
								// All whitespace is removed from the alias before it becomes the
								// node's name.
								sName = sName.replaceAll("\\s+","");

								ICatchStructZWaveCore aZWave = new ICatchStructZWaveCore(
										Integer.parseInt(xpp.getAttributeValue(null,"ID")),
										Integer.parseInt(xpp.getAttributeValue(null,"NodeID")),
										xpp.getAttributeValue(null, "GenericType"),
										xpp.getAttributeValue(null, "SpecificType"),
										Integer.parseInt(xpp.getAttributeValue(null,"Energy")),
										Integer.parseInt(xpp.getAttributeValue(null,"Connection")),
										Integer.parseInt(xpp.getAttributeValue(null,"Alarm")),
										Integer.parseInt(xpp.getAttributeValue(null,"Switch")),
										Integer.parseInt(xpp.getAttributeValue(null,"Tamper")),
										Integer.parseInt(xpp.getAttributeValue(null,"Temperature")),
										sName);

								m_list.add(aZWave);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} else if (eventType == XmlPullParser.END_TAG) {
						Log.i("End tag ", xpp.getName());
						if (xpp.getName().equals("DVR"))
							break;
					} else if (eventType == XmlPullParser.TEXT) {
						Log.i("Content ", xpp.getText());
					}
					eventType = xpp.next();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			
			return true;
		}

		/**
		 * Looks inside the Manual group for a Node whose NodeID equals the id of the node at list
		 * position sDeviceID. A match posts ZWAVE_GETMODE_OK with its id, Enable and Status.
		 * Reaching the end of Manual or DVR without a match posts ZWAVE_GETMODE_FAIL. Node
		 * elements outside Manual are ignored.
		 */
		private void DoParseZWaveAuto(String sZWaveStat, String sDeviceID) {
			try {

				XmlPullParserFactory xmlparser = XmlPullParserFactory
						.newInstance();
				xmlparser.setNamespaceAware(true);
				XmlPullParser xpp = xmlparser.newPullParser();
				boolean bFound = false;

				if (sZWaveStat.equals("")) {
					return;
				}

				String s = sZWaveStat.substring(sZWaveStat.indexOf("CDATA[") + 6);

				xpp.setInput(new StringReader(s));
				int eventType = xpp.getEventType();
				String sStatus = "";

				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_DOCUMENT) {
						Log.i("Start document ", "start");
					} else if (eventType == XmlPullParser.END_DOCUMENT) {
						Log.i("End document ", "end");
					} else if (eventType == XmlPullParser.START_TAG) {
						Log.i("Start tag ", xpp.getName());
						String sToken = xpp.getName();
						if (sToken.compareTo("Manual") == 0) {
							sStatus = "Manual";
						} else if (sToken.compareTo("Node") == 0
								&& sStatus.equals("Manual")) {
							try {
								int nPos = Integer.parseInt(sDeviceID);
								String sID = new String(xpp.getAttributeValue(null, "NodeID"));
								String sNodeID = Integer.toString(mApp.m_ZWaveList.get(nPos).m_nID);
								if (sNodeID.equals(sID)) {

									ICatchZWaveNode nodeActive = new ICatchZWaveNode(nPos,
											xpp.getAttributeValue(null, "ID"), // DeviceID
											sID,
											xpp.getAttributeValue(null, "Enable"),
											xpp.getAttributeValue(null, "Status"));

									Message msg = mHandler.obtainMessage();
									msg.what = ZWAVE_GETMODE_OK;
									msg.obj = nodeActive;
									mHandler.sendMessage(msg);								
									bFound = true;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} else if (eventType == XmlPullParser.END_TAG) {
						Log.i("End tag ", xpp.getName());
						if (xpp.getName().equals("DVR") || xpp.getName().equals("Manual")) {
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
					} else if (eventType == XmlPullParser.TEXT) {
						Log.i("Content ", xpp.getText());
					}
					eventType = xpp.next();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Parse errors post the failure code without a node.
				mHandler.sendEmptyMessage(ZWAVE_GETMODE_FAIL);
			}
			
		}
		
		/**
		 * Requests actiongroup.xml with a GetConfiguration command and passes the reply to
		 * DoParseZWaveAuto. Non-200 replies and exceptions post ZWAVE_GETMODE_FAIL.
		 */
		private void DoGetZWaveAuto(String sHost,int nPort,String sAcc,String sPass,String sAppName,String sDeviceID) throws Exception{
			try {
				
				String urlParameters = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>" +
                        "<DVR Platform='Hi3520'>" + 
                        "<GetConfiguration File='actiongroup.xml' />" + 
                        " </DVR>";

				URL url = new URL("http://"+sHost+":"+nPort+m_sURLCommand);

				// Basic authorization: the Base64 encoding of user:password, sent on every request
				// of this class.
				String sURL = sAcc+":"+sPass;
				byte[] encodedBytes = Base64.encodeBase64(sURL.getBytes());
				String encoding = new String(encodedBytes);
				
				// open socket connection
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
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
				connection.setRequestProperty("Authorization", "Basic "+encoding);
				connection.setRequestProperty("Content-Disposition","form-data; name='datafile'; filename='command.xml'");
				connection.setRequestProperty("Content-Type", "text/xml");
				connection.setRequestProperty("Content-Length","" + Integer.toString(urlParameters.getBytes().length));

				DataOutputStream wr = new DataOutputStream(
						connection.getOutputStream());
				wr.writeBytes(urlParameters);
				wr.flush();
				wr.close();

				connection.connect();
				final int result = connection.getResponseCode();
				
				if (HttpURLConnection.HTTP_OK == result) {

					String sAllMessage = GetResponseInString(connection
							.getInputStream());
					connection.disconnect();
											
					DoParseZWaveAuto(sAllMessage,sDeviceID);
				} else {
					mHandler.sendEmptyMessage(ZWAVE_GETMODE_FAIL);
					Log.e("Connection","ICatchThreadZWaveDevice Result is not 200, Result code is "
							+ result + " host = " + sHost);
				}
			} catch (Exception e){
				e.printStackTrace();
				mHandler.sendEmptyMessage(ZWAVE_GETMODE_FAIL);
			}
		}
		
		/**
		 * Returns true as soon as any of the listed response elements has Return="0". Other
		 * elements are ignored. A parse error, or a listed element without Return, ends in false.
		 */
		private boolean DoParseZWaveAddRemoveStatus(String sZWaveStatus){
			boolean bRet = false;
			try {
				XmlPullParserFactory xmlparser = XmlPullParserFactory.newInstance();
				xmlparser.setNamespaceAware(true);

				XmlPullParser xpp = xmlparser.newPullParser();

				if (sZWaveStatus.equals("")) {
					return bRet;
				}

				xpp.setInput(new StringReader(sZWaveStatus));
				int eventType = xpp.getEventType();
				
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_DOCUMENT) {
						Log.i("Start document ", "start");
					} else if (eventType == XmlPullParser.END_DOCUMENT) {
						Log.i("End document ", "end");
					} else if (eventType == XmlPullParser.START_TAG) {
						Log.i("Start tag ", xpp.getName());

						String sToken = xpp.getName();
						if (sToken.compareTo("AddPeripheralResponse") == 0
							|| sToken.compareTo("RemovePeripheralResponse") == 0
							|| sToken.compareTo("ForceRemovePeripheralResponse") == 0
							|| sToken.compareTo("SetConfigurationResponse") == 0
							|| sToken.compareTo("PeripheralTestResponse") == 0
							|| sToken.compareTo("DisableAlarmModeDevResponse") == 0
							) {
							if(xpp.getAttributeValue(null, "Return").equals("0")){
								bRet = true;
								break;
							}
						}

					} else if (eventType == XmlPullParser.END_TAG) {
						Log.i("End tag ", xpp.getName());
					} else if (eventType == XmlPullParser.TEXT) {
						Log.i("Content ", xpp.getText());
					}
					eventType = xpp.next();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				return bRet;
			}
			
			return bRet;
		}
		
		/**
		 * Wraps sCommand in a DVR element and posts it. sNodeID carries the list position, because
		 * callers pass the node's m_nTPos. sValue is stored into that entry's alarm field when it
		 * has one (not -1), otherwise into its switch field. With sNeedUpdate "true", the reply's
		 * Return code also decides success or failure.
		 */
		private void DoCommand(String sHost,int nPort,String sAcc,String sPass,
				String sAppName,String sCommand,String sNeedUpdate,String sNodeID,String sValue){
			try {

				String urlParameters = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>"
						+ "<DVR Platform='Hi3520'>"
								+ sCommand + "</DVR>";

				URL url = new URL("http://" + sHost + ":" + nPort + m_sURLCommand);

				String sURL = sAcc + ":" + sPass;
				byte[] encodedBytes = Base64.encodeBase64(sURL.getBytes());
				String encoding = new String(encodedBytes);
				// open connection
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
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
				connection.setRequestProperty("Content-Disposition","form-data; name='datafile'; filename='command.xml'");
				connection.setRequestProperty("Content-Type", "text/xml");
				connection.setRequestProperty("Content-Length", "" + Integer.toString(urlParameters.getBytes().length));

				DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
				wr.writeBytes(urlParameters);
				wr.flush();
				wr.close();

				connection.connect();

				final int result = connection.getResponseCode();
				if (HttpURLConnection.HTTP_OK == result) {							
														
					if(sNeedUpdate.equals("true")){
						String sAllMessage = GetResponseInString(connection.getInputStream());				
						if(DoParseZWaveAddRemoveStatus(sAllMessage))
							mHandler.sendEmptyMessage(ZWAVE_OPERATION_SUCCESS);
						else
							mHandler.sendEmptyMessage(ZWAVE_OPERATION_FAILED);
					}
					
					mHandler.sendEmptyMessage(ZWAVE_OPERATION_SUCCESS);
					
					if(mApp.m_ZWaveList.get(Integer.parseInt(sNodeID)).m_nAlarm != -1)
						mApp.m_ZWaveList.get(Integer.parseInt(sNodeID)).m_nAlarm = Integer.parseInt(sValue);
					else
						mApp.m_ZWaveList.get(Integer.parseInt(sNodeID)).m_nSwitch = Integer.parseInt(sValue);
					
					connection.disconnect();
				} else
					mHandler.sendEmptyMessage(ZWAVE_OPERATION_FAILED);
			} catch (SocketTimeoutException ex) {		
				Log.i(TAG, "Socket Exception");		
				mHandler.sendEmptyMessage(ZWAVE_OPERATION_FAILED);
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(ZWAVE_OPERATION_FAILED);
			}
		}
		
		/**
		 * Sends sCommand as a SetConfiguration of actiongroup.xml, nesting a full DVR document
		 * inside CDATA. On a 200 reply the response is drained, and DoCommand sends the on/off
		 * command without parsing its reply.
		 */
		private void DoSetZWaveAuto(String sHost,int nPort,String sAcc,String sPass,String sAppName,
				String sCommand, String SCommandOnOff,String sNodeID,String sValue) throws Exception{
			try {

				String urlParameters = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?> " +
										"<DVR Platform='Hi3520'> " +
											"<SetConfiguration File='actiongroup.xml'><![CDATA[" +
												"<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>" +
													"<DVR Platform='Hi3520'>"
														+ sCommand + 
											"</DVR>]]></SetConfiguration></DVR>";
	
				URL url = new URL("http://" + sHost + ":" + nPort + m_sURLCommand);
				String sURL = sAcc + ":" + sPass;
				byte[] encodedBytes = Base64.encodeBase64(sURL.getBytes());
				String encoding = new String(encodedBytes);
				// open connection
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
				connection.setRequestProperty("Content-Disposition","form-data; name='datafile'; filename='command.xml'");
				connection.setRequestProperty("Content-Type", "text/xml");
				connection.setRequestProperty("Content-Length", "" + Integer.toString(urlParameters.getBytes().length));

				DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
				wr.writeBytes(urlParameters);
				wr.flush();
				wr.close();

				connection.connect();

				final int result = connection.getResponseCode();
				if (HttpURLConnection.HTTP_OK == result) {							
					
					GetResponseInString(connection.getInputStream());
					DoCommand(sHost,nPort,sAcc,sPass,sAppName,SCommandOnOff,"false",sNodeID,sValue);
				} else
					mHandler.sendEmptyMessage(ZWAVE_OPERATION_FAILED);
			} catch (SocketTimeoutException ex) {		
				Log.i(TAG, "Socket Exception");		
				mHandler.sendEmptyMessage(ZWAVE_OPERATION_FAILED);
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(ZWAVE_OPERATION_FAILED);
			}
		}
	
		/**
		 * Requests peripherals.xml. A parsed list goes to ZWAVE_INIT_SUCCESS as obj, and anything
		 * else to ZWAVE_INIT_FAILED. Exceptions propagate to doInBackground.
		 */
		private void DoZWaveInit(String sHost,int nPort,String sAcc,String sPass,String sAppName) throws Exception
		{
				String urlParameters = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>" +
                									"<DVR Platform='Hi3520'>" + 
                									"<GetConfiguration File='peripherals.xml' />" + 
               										" </DVR>";

				URL url = new URL("http://"+sHost+":"+nPort+m_sURLCommand);

				String sURL = sAcc+":"+sPass;
				byte[] encodedBytes = Base64.encodeBase64(sURL.getBytes());
				String encoding = new String(encodedBytes);
				
				// open socket connection
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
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
				connection.setRequestProperty("Authorization", "Basic "+encoding);
				connection.setRequestProperty("Content-Disposition","form-data; name='datafile'; filename='command.xml'");
				connection.setRequestProperty("Content-Type", "text/xml");
				connection.setRequestProperty("Content-Length","" + Integer.toString(urlParameters.getBytes().length));

				DataOutputStream wr = new DataOutputStream(
						connection.getOutputStream());
				wr.writeBytes(urlParameters);
				wr.flush();
				wr.close();

				connection.connect();
				final int result = connection.getResponseCode();
				
				if (HttpURLConnection.HTTP_OK == result) {

					String sAllMessage = GetResponseInString(connection
							.getInputStream());
					connection.disconnect();
											
					if (DoParseZWaveList(sAllMessage))
						mHandler.sendMessage(mHandler.obtainMessage(ICatchZWaveActivity.ZWAVE_INIT_SUCCESS, m_list));
					else
						mHandler.sendEmptyMessage(ICatchZWaveActivity.ZWAVE_INIT_FAILED);
				} else {
					mHandler.sendEmptyMessage(ICatchZWaveActivity.ZWAVE_INIT_FAILED);
					Log.e("Connection","ICatchThreadZWaveDevice Result is not 200, Result code is "
							+ result + " host = " + sHost);
				}
		}
		
		@Override
		protected Boolean doInBackground(String... sIndex) {
			try {
				String sHost = sIndex[0];
				int nPort = Integer.parseInt(sIndex[1]);
				String sAcc = sIndex[2];
				String sPass = sIndex[3];
				String sAppName = sIndex[4];
				String sAction = sIndex[5];
				String sOption = sIndex[6];
				String sOption2 = sIndex[7];
				String sOption3 = sIndex[8];
				String sOption4 = sIndex[9];
								
				Log.i(TAG, "sHost = " + sHost);

				if(sAction.equals("ZWaveInit"))
					DoZWaveInit(sHost,nPort,sAcc,sPass,sAppName);					
				else if(sAction.equals("GetMode"))
					DoGetZWaveAuto(sHost,nPort,sAcc,sPass,sAppName,sOption);				
				else if(sAction.equals("SetCommand"))
					DoCommand(sHost,nPort,sAcc,sPass,sAppName,sOption,sOption2.toLowerCase(getResources().getConfiguration().locale),sOption3,sOption4);
				else if(sAction.equals("SetMode"))
					DoSetZWaveAuto(sHost,nPort,sAcc,sPass,sAppName,sOption,sOption2,sOption3,sOption4);						
				
			} catch (Exception e) {
				mHandler.sendEmptyMessage(ICatchZWaveActivity.ZWAVE_INIT_FAILED);
				Log.e("Connection", "ICatchThreadZWaveDevice socket error2");
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Joins lines with '\n' until the end of the stream or a --myboundary line. Example: the
		 * lines a, b, --myboundary, c yield "a\nb\n".
		 */
		private String GetResponseInString(InputStream content)
				throws Exception {
			BufferedReader in = new BufferedReader(new InputStreamReader(content));
			String line = null;
			StringBuilder sbEverything = new StringBuilder();

			line = in.readLine();
			while (true) {
				try {
					if (line == null || line.equals("--myboundary"))
						break;
					sbEverything.append(line + '\n');
					line = in.readLine();

					if (line == null)
						break;
					if (line.equals("--myboundary"))
						break;
				} catch (IOException e) {
					e.printStackTrace();
					throw e;
				}
			}
			content.close();
			in.close();
			return sbEverything.toString();
		}
	}
	
	/**
	 * Asks the recorder for a record list of type Min starting at the notification's NDateTime,
	 * and chooses between playback and live view from the answer.
	 */
	class ICatchThreadCheckPlaybackVideo extends AsyncTask<String, Void, Boolean> {
		/**
		 * Connect and read timeout, 10000 ms.
		 */
		public final int m_nTimeout = 10000;
		public final String m_sURLCommand = "/dvr/cmd";

		/**
		 * Any Item element means recorded video exists and posts HAVE_PLAYBACK. No Item, including
		 * a parse error before one is seen, posts DONT_HAVE_PLAYBACK.
		 */
		private void DoPlaybackVideoParse(String sPlaybackVid){
			
			boolean bHasVideo = false;
			
			try {

				XmlPullParserFactory xmlparser = XmlPullParserFactory.newInstance();
				xmlparser.setNamespaceAware(true);
				XmlPullParser xpp = xmlparser.newPullParser();
				xpp.setInput(new StringReader(sPlaybackVid));
				int eventType = xpp.getEventType();
				
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_DOCUMENT) {
						Log.i("Start document ", "start");
					} else if (eventType == XmlPullParser.END_DOCUMENT) {
						Log.i("End document ", "end");
					} else if (eventType == XmlPullParser.START_TAG) {
						Log.i("Start tag ", xpp.getName());
						if(xpp.getName().compareTo("Item") == 0)
							bHasVideo = true;
					} else if (eventType == XmlPullParser.END_TAG) {
						Log.i("End tag ", xpp.getName());
					} else if (eventType == XmlPullParser.TEXT) {
						Log.i("Content ", xpp.getText());
					}
					eventType = xpp.next();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if(bHasVideo){
				// Do Playback 
				Log.i(TAG,"Do "+sPlaybackVid.replace("\n", "").replace("\r", ""));
				Log.i("DoPlaybackVideoParse","Do Playback");
				Message msg = new Message();
				msg.what = HAVE_PLAYBACK;
				mHandler.sendMessage(msg);
			} else {
				// Do Live
				Log.i(TAG,"Do "+sPlaybackVid.replace("\n", "").replace("\r", ""));
				Log.i("DoPlaybackVideoParse","Do Live");
				Message msg = new Message();
				msg.what = DONT_HAVE_PLAYBACK;
				mHandler.sendMessage(msg);
			}
		}
		
		@Override
		protected Boolean doInBackground(String... sIndex) {
			try {
				String sHost = sIndex[0];
				int nPort = Integer.parseInt(sIndex[1]);
				String sAcc = sIndex[2];
				String sPass = sIndex[3];
				String sAppName = sIndex[4];
				// The window ends 120 after the begin value, in the same units as NDateTime.
				long lBeginTime = Long.parseLong(sIndex[5]);
				long lEndTime = lBeginTime + 120;
								
				String urlParameters = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>" +
										"<DVR Platform='Hi3520'> " +
										"<GetRecordList Type='Min' Begin='"+lBeginTime+"' End='"+lEndTime+"'/> " +
										"</DVR>";      
 
				URL url = new URL("http://"+sHost+":"+nPort+m_sURLCommand);
	
				String sURL = sAcc+":"+sPass;
				byte[] encodedBytes = Base64.encodeBase64(sURL.getBytes());
				String encoding = new String(encodedBytes);
				
				// open socket connection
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
				connection.setRequestProperty("Authorization", "Basic "+encoding);
				connection.setRequestProperty("Content-Disposition","form-data; name='datafile'; filename='command.xml'");
				connection.setRequestProperty("Content-Type", "text/xml");
				connection.setRequestProperty("Content-Length","" + Integer.toString(urlParameters.getBytes().length));

				DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
				wr.writeBytes(urlParameters);
				wr.flush();
				wr.close();

				connection.connect();
				final int result = connection.getResponseCode();
				
				if (HttpURLConnection.HTTP_OK == result) {

					String sAllMessage = GetResponseInString(connection
							.getInputStream());
					connection.disconnect();

					// Non-200 replies and exceptions post nothing, so neither playback nor live
					// view opens for that notification.
					DoPlaybackVideoParse(sAllMessage);
				} else {
					Log.e("Connection","ICatchThreadCheckPlaybackVideo Result is not 200, Result code is "
							+ result + " host = " + sHost);
				}
			} catch (Exception e) {
				Log.e("Connection", "ICatchThreadCheckPlaybackVideo socket error2");
				e.printStackTrace();
			}

			return null;
		}

		/**
		 * Same line reader as in ICatchThreadZWaveDevice: it stops at the end of the stream or at
		 * the first --myboundary line.
		 */
		private String GetResponseInString(InputStream content)
				throws Exception {
			BufferedReader in = new BufferedReader(new InputStreamReader(content));
			String line = null;
			StringBuilder sbEverything = new StringBuilder();

			line = in.readLine();
			while (true) {
				try {
					if (line == null || line.equals("--myboundary"))
						break;
					sbEverything.append(line + '\n');
					line = in.readLine();

					if (line == null)
						break;
					if (line.equals("--myboundary"))
						break;
				} catch (IOException e) {
					e.printStackTrace();
					throw e;
				}
			}
			content.close();
			in.close();
			return sbEverything.toString();
		}
	}
	
	/**
	 * Result of a mode query for one node. m_nTPos is the node's position in the application's
	 * Z-Wave list. The strings are attribute values from the reply, and all of them are null after
	 * a failed lookup.
	 */
	public class ICatchZWaveNode {
		public String m_sTDeviceID = new String();
		public String m_sTNodeID = new String();
		public String m_sTEnable = new String();
		public String m_sTSwitch = new String();
		public int m_nTPos;

		ICatchZWaveNode( int nPos, String sDeviceID,String sNodeID,String sEnable,String sSwitch) {
			m_nTPos = nPos;
			m_sTDeviceID = sDeviceID;
			m_sTNodeID =   sNodeID;
			m_sTEnable =   sEnable;
			m_sTSwitch =   sSwitch;
		}
	}
}
