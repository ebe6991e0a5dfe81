/*
 * Declares listener interfaces for video and audio arrival, backup progress, completion, Z-Wave
 * messages, video loss, video motion and errors. Each of the eight public setters stores its
 * listener in a protected field and then calls a matching protected add hook. In this base class
 * every hook is empty, so the field is the only effect until a subclass overrides a hook. Z-Wave
 * listeners also have a public delete path that forwards to an overridable remove hook. A subclass
 * can replace any hook with a native method, as Peer does for some of them.
 */
package remote.iWatchDVR.Native;

import remote.iWatchDVR.Native.PeerSDK.Peer.Event.Args.CompletedEventArgs;
import remote.iWatchDVR.Native.PeerSDK.Peer.Event.Args.ErrorOccurredEventArgs;
import remote.iWatchDVR.Native.PeerSDK.Peer.Event.Args.ProgressChangedEventArgs;
import remote.iWatchDVR.Native.PeerSDK.Peer.Event.Args.VideoLossChangedEventArgs;
import remote.iWatchDVR.Native.PeerSDK.Peer.Event.Args.VideoMotionChangedEventArgs;
import remote.iWatchDVR.Native.PeerSDK.Peer.Event.Args.ZWaveMessageOccurredEventArgs;

public class NativeBaseObject extends NativeObject
{
	public interface VideoArrivedEventListener
	{
		public void onVideoArrived(NativeBaseObject sender);
	}

	public interface AudioArrivedEventListener
	{
		public void onAudioArrived(NativeBaseObject sender);
	}

	public interface BackupProgressChangedListener
	{
		public void onProgressChanged(NativeBaseObject sender, ProgressChangedEventArgs e);
	}

	public interface CompletedListener
	{
		public void onCompleted(NativeBaseObject sender, CompletedEventArgs e);
	}

	public interface ZWaveMessageOccurredListener
	{
		public void onZWaveMessageOccurred(NativeBaseObject sender, ZWaveMessageOccurredEventArgs e);
	}

	public interface VideoLossChangedListener
	{
		public void onVideoLossChanged(NativeBaseObject sender, VideoLossChangedEventArgs e);
	}

	public interface VideoMotionChangedListener
	{
		public void onVideoMotionChanged(NativeBaseObject sender, VideoMotionChangedEventArgs e);
	}

	public interface ErrorOccurredListener
	{
		public void onErrorOccurred(NativeBaseObject sender, ErrorOccurredEventArgs e);
	}

	/**
	 * The constructor is protected, so instances come only from subclasses or from code in this
	 * package.
	 */
	protected NativeBaseObject()
	{
	}

	/**
	 * The constructor does nothing here; Peer redeclares it as a native method.
	 */
	@Override
	protected void nativeRelease()
	{
	}

	/**
	 * This and the add and remove hooks below are empty. In a subclass that does not override one,
	 * the matching setter only records the listener in its field.
	 */
	protected void addVideoArrivedEventListener(VideoArrivedEventListener l)
	{
	}

	protected void addAudioArrivedEventListener(AudioArrivedEventListener l)
	{
	}

	protected void addBackupProgressChangedListener(BackupProgressChangedListener l)
	{
	}

	protected void addCompletedListener(CompletedListener l)
	{
	}

	protected void addVideoLossChangedListener(VideoLossChangedListener l)
	{
	}

	protected void addZWaveMessageOccurredListener(ZWaveMessageOccurredListener l)
	{
	}

	protected void removeZWaveMessageOccurredListener(ZWaveMessageOccurredListener l)
	{
	}

	protected void addVideoMotionChangedListener(VideoMotionChangedListener l)
	{
	}

	protected void addErrorOccurredListener(ErrorOccurredListener l)
	{
	}

	/**
	 * This is the only public removal path. Its effect depends entirely on the subclass's
	 * removeZWaveMessageOccurredListener, and it does not clear mZWaveMessageOccurredListener.
	 */
	public void deleteZWaveMessageOccurredListener(ZWaveMessageOccurredListener l)
	{
		removeZWaveMessageOccurredListener(l);
	}

	protected VideoArrivedEventListener mVideoArrivedEventListener;

	/**
	 * The field is assigned before the hook runs, so an override already sees the new listener.
	 * Passing null stores null and passes null to the hook.
	 */
	public void setVideoArrivedEventListener(VideoArrivedEventListener l)
	{
		mVideoArrivedEventListener = l;
		addVideoArrivedEventListener(l);
	}

	protected AudioArrivedEventListener mAudioArrivedEventListener;

	public void setAudioArrivedEventListener(AudioArrivedEventListener l)
	{
		mAudioArrivedEventListener = l;
		addAudioArrivedEventListener(l);
	}

	protected BackupProgressChangedListener mBackupProgressChangedListener;

	public void setBackupProgressChangedListener(BackupProgressChangedListener l)
	{
		mBackupProgressChangedListener = l;
		addBackupProgressChangedListener(l);
	}

	protected CompletedListener mCompletedListener;

	public void setCompletedListener(CompletedListener l)
	{
		mCompletedListener = l;
		addCompletedListener(l);
	}

	protected ZWaveMessageOccurredListener mZWaveMessageOccurredListener;

	public void setZWaveMessageOccurredListener(ZWaveMessageOccurredListener l)
	{
		mZWaveMessageOccurredListener = l;
		addZWaveMessageOccurredListener(l);
	}

	protected VideoLossChangedListener mVideoLossChangedListener;

	public void setVideoLossChangedListener(VideoLossChangedListener l)
	{
		mVideoLossChangedListener = l;
		addVideoLossChangedListener(l);
	}

	protected VideoMotionChangedListener mVideoMotionChangedListener;

	public void setVideoMotionChangedListener(VideoMotionChangedListener l)
	{
		mVideoMotionChangedListener = l;
		addVideoMotionChangedListener(l);
	}

	protected ErrorOccurredListener mErrorOccurredListener;

	public void setErrorOccurredListener(ErrorOccurredListener l)
	{
		mErrorOccurredListener = l;
		addErrorOccurredListener(l);
	}
}
