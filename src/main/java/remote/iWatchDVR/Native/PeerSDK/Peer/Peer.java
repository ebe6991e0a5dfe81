/*
 * Java face of a native connection to a recording device. Each constructor picks a connection
 * method as an int and passes it to nativeInit. connect chooses between connectDVR and
 * connectOnvif by channel ID. Native getters then return the channels, HDDs, PTZ, relays, logs,
 * scheduler and recorder. Record lists and streams are filled into caller-supplied objects, and a
 * boolean reports success. It natively overrides the error, video loss, video motion and Z-Wave
 * hooks of NativeBaseObject.
 */
package remote.iWatchDVR.Native.PeerSDK.Peer;

import remote.iWatchDVR.ICatchEnumConnectionMethod;
import remote.iWatchDVR.Native.NativeBaseObject;
import remote.iWatchDVR.Native.PeerSDK.Peer.Channel.PeerChannel;
import remote.iWatchDVR.Native.PeerSDK.Peer.HDDList.PeerHDD;
import remote.iWatchDVR.Native.PeerSDK.Peer.IO.PeerPTZ;
import remote.iWatchDVR.Native.PeerSDK.Peer.IO.PeerRelay;
import remote.iWatchDVR.Native.PeerSDK.Peer.LogList.PeerLog;
import remote.iWatchDVR.Native.PeerSDK.Peer.RecordList.PeerRecordList;
import remote.iWatchDVR.Native.PeerSDK.Peer.Recorder.PeerRecorder;
import remote.iWatchDVR.Native.PeerSDK.Peer.Scheduler.PeerScheduler;
import remote.iWatchDVR.Native.PeerSDK.Peer.Stream.PeerStream;
import remote.iWatchDVR.Native.PeerSDK.Type.DateTime;

public class Peer extends NativeBaseObject
{
	public static final String TAG = "__Peer__";

	/**
	 * These public connection fields are never read or written by this class.
	 */
	public String save_peer_host;
	public int save_peer_port;
	public String save_peer_user;
	public String save_peer_pass;

	/**
	 * The status codes run from 10 to 13. connectStatus starts at None (10), and nothing in this
	 * class changes it.
	 */
	public class ConnectStatus
	{
		public final static int None = 10;
		public final static int Connecting = 11;
		public final static int Connected = 12;
		public final static int Disconnected = 13;
	}

	public int connectStatus = ConnectStatus.None;

	public static native void startup();

	public static native void cleanup();

	/**
	 * The default passes the ordinal of IC_METHOD_DVR, which is the same int form the other
	 * constructor forwards unchanged.
	 */
	public Peer()
	{
		nativeInit(ICatchEnumConnectionMethod.IC_METHOD_DVR.ordinal());
	}

	public Peer(int init_connection_method)
	{
		nativeInit(init_connection_method);
	}

	public void release()
	{
		nativeRelease();
	}

	/**
	 * Only these four add hooks and the Z-Wave removal are native. The video arrived, audio
	 * arrived, backup progress and completed setters still reach NativeBaseObject's empty hooks,
	 * so for them only the field is set.
	 */
	protected native void addErrorOccurredListener(ErrorOccurredListener l);

	protected native void addVideoLossChangedListener(VideoLossChangedListener l);

	protected native void addVideoMotionChangedListener(VideoMotionChangedListener l);

	protected native void addZWaveMessageOccurredListener(ZWaveMessageOccurredListener l);

	protected native void removeZWaveMessageOccurredListener(ZWaveMessageOccurredListener l);

	protected native void nativeInit(int init_connection_method);

	protected native void nativeRelease();

	public native void ADPCMEncoderInit(int channel_count, int sample_rate, int samples_per_block);
	
	/**
	 * size and adpcm_frames go straight to native code with no Java-side check against the array
	 * lengths.
	 */
	public native void ADPCMEncoderProcess(short[] pcm, int size, byte[] adpcm, int adpcm_frames);
	
	public native void twowayInit(String localIP,int remotePort,String user,String passwd);
	public native boolean twowayBegin();
	public native void twowayEnd();
	public native boolean twowayIsstop();
	/**
	 * length is passed as given and is not checked against buffer.length here.
	 */
	public native boolean twowaySendbuffer(byte[] buffer,int length);
	
	public native boolean connectOnvif(String host, int port, String user, String pass, String channel_id, boolean is_wait_completed);
		
	public native void ack();
	
	public native boolean connectDVR(String host, int port, String user, String pass, String channel_id, boolean is_wait_completed);

	/**
	 * The match is exact and case-sensitive. "Maya_Mobile" goes to connectDVR, while "maya_mobile"
	 * or any other value goes to connectOnvif. A null channel_id throws NullPointerException
	 * before any native call.
	 */
	public boolean connect(String host, int port, String user, String pass, String channel_id, boolean is_wait_completed)
	{
		if (channel_id.equals("Maya_Mobile") == true)
			return connectDVR(host, port, user, pass, channel_id, is_wait_completed);
		else
			return connectOnvif(host, port, user, pass, channel_id, is_wait_completed);
	}
		
	

	public native String Type();

	public native String getVersion();

	public native String getDeviceUUID();

	public native PeerChannel[] getChannels();

	public native PeerHDD[] getHDDList();

	public native boolean hasPermission(int permission);

	/**
	 * Returns nothing; the result is written into the PeerRecordList the caller passes in.
	 */
	public native void createRecordList(PeerRecordList result_record_list);

	/**
	 * Both overloads fill the caller's PeerStream and report success as a boolean; this one takes
	 * only a start time.
	 */
	public native boolean createRecordedStream(DateTime begin_datetime, PeerStream result_stream);

	public native boolean createRecordedStream(DateTime begin_datetime, DateTime end_datetime, PeerStream peerStream);

	/**
	 * The caller creates the PeerStream, and the native call fills it for live viewing and returns
	 * whether it succeeded.
	 */
	public native boolean createLiveStream(PeerStream peerStream);

	public native PeerPTZ getPTZ();

	public native boolean isAvailableVideoFormatDetection(int video_format);

	public native int getOutputVideoFormat();

	public native int getVideoFormatDetectMethod();

	public native void setVideoFormatDetectMethod(int method);

	public native boolean isSupportedPushNotification();

	public native boolean registerPushNotification(String token, String app_name);

	public native boolean unregisterPushNotification(String token);

	public native boolean isPushNotificationRegistered(String token);

	public native boolean isSupportedDeviceUUID();

	public native PeerRelay[] getRelays();

	public native PeerLog[] getLogList();

	public native boolean isSupportedZWave();

	public native PeerScheduler getScheduler();

	public native PeerRecorder getRecorder();
}
