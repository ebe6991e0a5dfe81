/*
 * Hosts the live video grid on a SurfaceView and passes each surface lifecycle callback to
 * NativeGLRender. When the surface is created and a peer with channels is ready, it builds a
 * Visuals layout from the channel count and the preferred divide, then registers itself with the
 * media dispatcher. doRender redraws the grid lines when the divide changed or a redraw is
 * pending, and then requests a frame. Touch events go to a tap/scroll detector, and in zoom mode
 * also to a pinch detector. The shared ZoomState and the pinch detector are only created in
 * surfaceChanged, so zoom access depends on that callback having run.
 */
package remote.iWatchDVR;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.locks.ReentrantLock;

import remote.iWatchDVR.Native.PeerSDK.Peer.Channel.PeerChannel;
import remote.iWatchDVR.Native.PeerSDK.Peer.Peer;
import remote.iWatchDVR.Type.Size;

/**
 * render class
 */

public class GLPanel extends SurfaceView implements
        SurfaceHolder.Callback, Observer {

    public final static String TAG = "__GLPanel__";

    // message type
    public static final int RENDER = 0x60;

    protected DisplayActivity mContext;

    protected NativeGLRender mRender;

    protected GLTouchGestureListener mTouchGestureListener;
    protected ScaleGestureDetector mZoomScaleDetector;
    protected GLScaleGestureListener mZoomScaleGestureListener;

    protected GestureDetector mTouchDetector;

    protected Visuals mVisuals;


    /**
     * Draws the separator lines for the current visual; drawLine reports whether the draw
     * succeeded.
     */
    protected SimpleVisualDrawing mDrawing = new SimpleVisualDrawing();

    /**
     * When true, touches also feed the pinch detector, and surfaceCreated switches a multi-pane
     * layout to a single pane.
     */
    protected boolean mZoom = false;

    /**
     * Serializes the nextVisual overloads so that a visual switch and its line decision happen
     * together.
     */
    final ReentrantLock mLock = new ReentrantLock();

    long mUpdate = 0;
    int mUpdateI = 0;

    boolean mHasFocus = false;

    // to indicate first render completed
    public boolean mIsFirstRender = false;

    private ZoomState mZoomState;

    public GLPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The cast requires the hosting context to be a DisplayActivity; any other context throws
        // ClassCastException here.
        mContext = (DisplayActivity) context;

        mRender = new NativeGLRender(this, context);

        mTouchGestureListener = new GLTouchGestureListener(mContext);
        mTouchDetector = new GestureDetector(mContext, mTouchGestureListener);

        getHolder().addCallback(this);
        // Android calls an OnTouchListener before onTouchEvent, so the gesture listener's onTouch
        // sees each event first and can consume it.
        setOnTouchListener(mTouchGestureListener);
    }

    protected void finalize() throws Throwable {
        super.finalize();
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (mZoom) {
            // The pinch detector is fed before the tap detector so that both receive the same
            // event stream.
            mZoomScaleDetector.onTouchEvent(event);
        }
        return mTouchDetector != null ? mTouchDetector.onTouchEvent(event)
                : false;
    }

    /**
     * Stays true while a line draw is still owed, either because the last draw failed or because
     * the divide changed.
     */
    private boolean mNeedDrawLine = true;

    /**
     * The divide for which lines were last drawn; 0 matches no layout, so it forces a redraw.
     */
    private int m_nDivide = 0;

    /**
     * Forces a line redraw after the surface is recreated or resized, regardless of the divide.
     */
    private boolean m_bMustDrawLine = false;

    public void surfaceCreated(SurfaceHolder holder){
	//Re-draw lines according divide of preference.
	m_bMustDrawLine = true;
	// Setting this to 0 guarantees that the next doRender sees a divide mismatch.
	m_nDivide = 0;
       	Runtime.getRuntime().gc();
        Log.i(TAG, "surfaceCreated");

        mRender.onSurfaceCreated(holder);

        if (mContext.getEvent() == null) {
            Log.w(TAG, "surfaceCreated, context's Event is null");
        } else if (mContext.getMeidaDispatcher() == null) {
            Log.w(TAG, "surfaceCreated, context's MeidaDispathcer is null");
        } else {
            RemoteDVRApplication app = (RemoteDVRApplication)mContext.getApplication();
            Peer peer = app.getPeer();
            // Without a peer, or while the activity is preparing, no layout is built; reset only
            // clears the first-render flag.
            if (peer == null || mContext.Preparing()) {
                Log.w(TAG, "surfaceCreated, peer is not ready yet");
                reset();
            } else {
                PeerChannel[] channels = peer.getChannels();

                // With no channels nothing is initialized, so mVisuals keeps its previous value
                // and the visual methods return early while it is null.
                if (channels == null || channels.length == 0) {
                } else {
                    Preference preference = mContext.getPreference();
                    Log.i(TAG, "onSurfaceCreated");
                    initializeVisual(channels.length, preference.getDivide(), preference.getVideoChbits());
                    Log.i(TAG, "onSurfaceCreated__");
                    mContext.getMeidaDispatcher().setGLView(this);
                    if (mZoom) {
                        // For example, with a preferred divide of 4, zoom mode shows visual 0 at
                        // 1x1; because 1 differs from the preference, DecideDrawLine sets
                        // mNeedDrawLine.
                        if (preference.getDivide() > 1) {
                            nextVisual(1 , 0);
                        }
                    }
                }
            }
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
        mRender.onSurfaceChanged(holder, width, height);
        m_bMustDrawLine = true;
        Log.i(TAG, "width");
        Log.i(TAG, Integer.toString(width));
        Log.i(TAG, "height");
        Log.i(TAG, Integer.toString(height));
        // Created once, for the whole view: the rect's right and bottom are the width and height,
        // so a 1280x720 view gives 0,0,1280,720 with dimension 1280x720; later size changes keep
        // this state.
        if (mZoomState == null) {
            Rect zoomView = new Rect(getLeft(), getTop(), getWidth(), getHeight());
            Size zoomDemension = new Size(getWidth(), getHeight());
            setZoomState(new ZoomState(zoomView, zoomDemension));
        }
        if (mZoomScaleDetector == null) {
            // Built once and bound to the same ZoomState, so pinch steps update the object this
            // panel observes.
            mZoomScaleGestureListener = new GLScaleGestureListener(mContext, mZoomState);
            mZoomScaleDetector = new ScaleGestureDetector(mContext, mZoomScaleGestureListener);
        }
        // Panning in the touch listener also writes to this shared ZoomState.
        mTouchGestureListener.setZoomState(mZoomState);
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        mRender.onSurfaceDestroyed(holder);
        if (mContext.getEvent() == null) {
            Log.i(TAG, "context get events is null");
        }
    }

    public void reset() {
        // Locks the same monitor as initializeVisual, so this flag never changes halfway through a
        // layout rebuild.
        synchronized (this) {
            mIsFirstRender = false;
        }
    }

    public NativeGLRender getRender() {
        return mRender;
    }

    public void doRender() {
    	
    	int nTempDivide = mContext.getPreference().getDivide();
    	// Example: the preference changes from 4 to 9 while m_nDivide is 4, so lines are drawn; if
    	// drawLine returns false, mNeedDrawLine stays true and the next frame retries.
    	if(((mContext.getPreference()!=null)&&(m_nDivide != nTempDivide)) || m_bMustDrawLine || this.mNeedDrawLine)
    	{
	        try {
	        	// drawLine will be false when activity resume and some division changed. 
	        	// Let mNeedDrawLine ==ture and try to re-draw line when resume. 
				this.mNeedDrawLine = !drawLine();
				// If drawLine throws, none of these assignments run, so all three flags keep their
				// values and the redraw is retried next call.
				m_nDivide = nTempDivide;
				m_bMustDrawLine = false;
				Log.i(TAG, "draw line");
	        } catch (Exception e) {
				e.printStackTrace();
	        }
	    }

        // A frame is requested on every call, whether or not lines were drawn.
        mRender.requestRender();
    }

    /**
     * Divides 1, 4, 9 and 16 map to the 1x1 through 4x4 grids; any other value only logs.
     */
    public void nextVisual(int divide) {
        if (mVisuals == null) {
            Log.i(TAG, "nextVisual: visuals is null.... -_-");
            return;
        }
        mLock.lock();
        DecideDrawLine(divide);
        switch (divide) {
            case 1:
                mVisuals.next1x1Visual();
                break;
            case 4:
                mVisuals.next2x2Visual();
                break;
            case 9:
                mVisuals.next3x3Visual();
                break;
            case 16:
                mVisuals.next4x4Visual();
                break;
            default:
                Log.i(TAG, "Upsupported divide: " + divide);
                break;
        }
        mLock.unlock();
    }

    /**
     * Same mapping as the single-argument overload, but moves to the given visual ID instead of
     * the next one.
     */
    public void nextVisual(int divide, int visualID) {
        if (mVisuals == null) {
            return;
        }
        mLock.lock();
        DecideDrawLine(divide);
        switch (divide) {
            case 1:
                mVisuals.next1x1Visual(visualID);
                break;
            case 4:
                mVisuals.next2x2Visual(visualID);
                break;
            case 9:
                mVisuals.next3x3Visual(visualID);
                break;
            case 16:
                mVisuals.next4x4Visual(visualID);
                break;
            default:
                Log.i(TAG, "Upsupported divide: " + divide);
                break;
        }
        mLock.unlock();
    }

    // lines only need redrawing when the divide changes
    protected void DecideDrawLine(int divide) {
        Preference preference = mContext.getPreference();
        // Example: with a preferred divide of 4, switching to 1 sets the flag and switching back
        // to 4 clears it.
        if (divide == preference.getDivide()) {
            mNeedDrawLine = false;
        } else {
            mNeedDrawLine = true;
        }
    }

    /**
     * Resets both the current and previous divide and visual ID in the touch listener, so a double
     * tap has no earlier layout to return to, then builds a new Visuals for the current
     * orientation.
     */
    public void initializeVisual(int channels, int divide, int lastvideoChbits) {
        Log.i(TAG, mContext.getLocalClassName()
                + ": initializeVisual, channel count=" + channels + ", divide="
                + divide);
        synchronized (this) {
        	mTouchGestureListener.m_nNowDivide = divide;
        	mTouchGestureListener.m_nPrevDivide = divide;
        	mVisuals = new Visuals(mContext, this, channels, getResources()
                    .getConfiguration().orientation, divide, lastvideoChbits);
        	mTouchGestureListener.m_nNowVisualID = mContext.getPreference().getVisualID();
        	mTouchGestureListener.m_nPrevVisualID = mTouchGestureListener.m_nNowVisualID;
            // Set inside the lock so that the first doRender after a rebuild always draws lines.
            mNeedDrawLine = true;
            
        }
    }

    public Visuals getVisuals() {
        return mVisuals;
    }

    /**
     * Subtracts the viewport origin from the touch point and returns the channel of the first view
     * that strictly contains it. It returns -1 when there are no visuals or renderer, when no view
     * matches, or when an exception occurs. The loop always exits on its first pass. Example:
     * viewport X 100 and touch x 300 give px 200, which lies inside a view at X 0 with width 640.
     */
    public int getTouchChannel(int divide, int visualID, int x, int y) {
        int ch = -1;
        for (;;) {
            try {
                if (mVisuals == null || mRender == null) {
                	break;
                }
                View[] view = mVisuals.getView(divide, visualID);
                for (int i = 0; i < view.length; i++) {
                    int px = x - mRender.getViewPortX();
                    int py = y - mRender.getViewPortY();
                    int vl = view[i].X(), vr = vl + view[i].Width();
                    int vt = view[i].Y(), vb = vt + view[i].Height();
                    if (px > vl && px < vr && py > vt && py < vb) {
                        ch = view[i].Channel();
                        break;
                    }
                }
                break;
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        return ch;
    }

    public void clean() {
        mRender.flush();
    }

    public boolean drawLine() {
        // Called from doRender, whose catch block handles any exception thrown while drawing.
        return mDrawing != null ? mDrawing.draw(mRender, mVisuals.getVisual())
                : false;
    }

    public void setZoomable(boolean zoom) {
        mZoom = zoom;
    }

    public boolean isZoomable() {
        return mZoom;
    }

    public void setZoomState(ZoomState state) {
        // Detaches from the old state so that only the current ZoomState triggers renders.
        if (mZoomState != null) {
            mZoomState.deleteObserver(this);
        }
        mZoomState = state;
        mZoomState.addObserver(this);
    }

    public ZoomState getZoomState() {
        return mZoomState;
    }

    @Override
    public void update(Observable observable, Object data) {
        // Every ZoomState notification, from either pinch or pan, requests a new frame.
        mRender.requestRender();
    }

    public Size zoomDimension() {
        // Both zoom accessors require a ZoomState, which exists only after surfaceChanged.
        return mZoomState.getZoomDemision();
    }

    public RectF zoomView() {
        return mZoomState.getZoomView();
    }

    public void DoSnapshot(ICatchScreenshotConfig screenshotConf) {
        mRender.DoSnapShot(screenshotConf);
    }

    public void SetTouchHandlerDivide(int nnowDivide) {
        // When the divide changes, the current pair is saved as the previous one. Example: going
        // from 4 to 1 leaves prev=4 and now=1, so a double tap outside any view returns to the
        // 4-way layout.
        if(mTouchGestureListener.m_nNowDivide != nnowDivide)
        {
        	mTouchGestureListener.m_nPrevDivide = mTouchGestureListener.m_nNowDivide;
        	mTouchGestureListener.m_nPrevVisualID = mTouchGestureListener.m_nNowVisualID;
        }
        mTouchGestureListener.m_nNowDivide = nnowDivide;
        mTouchGestureListener.m_nNowVisualID = mContext.getPreference().getVisualID();

    }
    
    void OnAppPaused()
    {
    	// After a pause, doRender redraws lines only if the preferred divide differs from
    	// m_nDivide.
    	m_bMustDrawLine = false;
    	this.mNeedDrawLine = false;
    }
}
