/*
 * Interprets gestures on the video panel according to a mode chosen from the activity type. In PTZ
 * mode, a drag sends normalized move messages through the activity's Event handler, and lifting
 * the finger sends a stop. In ZOOM mode, a drag pans the zoom window. In NONE mode, flings page
 * between visuals, and a double tap toggles between one channel and the previous layout. GLPanel
 * keeps the previous and current divide and visual ID up to date; in landscape, a single tap
 * outside ZOOM mode toggles the action bar and control panel.
 */
package remote.iWatchDVR;

import android.content.res.Configuration;
import android.graphics.PointF;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;

import remote.iWatchDVR.Native.PeerSDK.Peer.IO.PeerPTZ;

public class GLTouchGestureListener 
    extends GestureDetector.SimpleOnGestureListener  
    implements android.view.View.OnTouchListener {
    
    public static final String TAG = "__GLGestureListener__";
    
    protected DisplayActivity mContext;
    
    protected ControlMode mMode = ControlMode.NONE;
    
    protected PeerPTZ mPTZ;
    
    protected boolean mPTZMoving = false;
    
    /**
     * These are public and written by GLPanel; they hold 4 and 0 until it initializes them.
     */
    public int m_nPrevDivide = 4;
    public int m_nNowDivide  = 4;
    public int m_nPrevVisualID = 0;
    public int m_nNowVisualID = 0;

   
    /*
     * zoom state object.
     */
    private ZoomState mState;

    
    public GLTouchGestureListener(DisplayActivity context) {
        // PTZActivity is checked first; any other activity type leaves the mode as NONE.
        if (context instanceof PTZActivity) {
            mMode = ControlMode.PTZ;
        } else if (context instanceof ZoomActivity) {
            mMode = ControlMode.ZOOM;
        }
        mContext = context;
    }

    public GLTouchGestureListener(DisplayActivity context, ZoomState state) {
        if (context instanceof PTZActivity) {
            mMode = ControlMode.PTZ;
        } else if (context instanceof ZoomActivity) {
            mMode = ControlMode.ZOOM;
        }
        mContext = context;
        mState = state;
    }

    boolean mSrolling = false;
    
    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true marks the down event as consumed, so the view keeps receiving the rest of
        // the gesture.
        return true;
    }
    
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        if (mMode == ControlMode.NONE) { 
            // Needs more than 150 px of horizontal travel: a rightward swipe goes to the previous
            // ID and a leftward one to the next.
            if (Math.abs(e1.getX() - e2.getX()) > 150) {
                if (e1.getX() < e2.getX()) {
                	m_nNowVisualID--;
                	mContext.gotoNextVisaul(m_nNowDivide,m_nNowVisualID);
                } else {
                	m_nNowVisualID++;
                	mContext.gotoNextVisaul(m_nNowDivide,m_nNowVisualID);
                }
                if (m_nPrevDivide > m_nNowDivide) {
					// Example: with prev 4, now 1 and ID 5, prev ID becomes 1, so the return goes
					// to visual 1 of the 4-way layout.
					m_nPrevVisualID = (m_nNowVisualID / m_nPrevDivide);
                }
            }
        }
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
    	if (mMode == ControlMode.PTZ) {
            mPTZMoving = true;

            Event event = mContext.getEvent();
            if (event != null) {
                // normalize
                float distacne = (float) Math.sqrt(distanceX * distanceX
                        + distanceY * distanceY);
                // The scroll distance is the previous position minus the current one, so negating
                // the unit vector gives the finger's direction. Example: (-30, 40) has length 50
                // and yields (0.6, -0.8).
                float dx = distanceX / distacne;
                float dy = distanceY / distacne;
                dx = -dx;
                dy = -dy;
                
                Message msg = Message.obtain();
                msg.what = Event.PEERPTZ_MOVE;
                msg.obj = new PointF(dx, dy);
                event.sendMessage(msg);
            }
            
        } else if (mMode == ControlMode.ZOOM) {
            if (mState != null) {
                // Converts screen pixels to window units; with the window at half the full width,
                // a 100 px drag pans 50.
                float dx = distanceX / mState.getZoomDemision().width * mState.getZoomView().width();  
                float dy = distanceY / mState.getZoomDemision().height * mState.getZoomView().height(); 
                mState.setZoomViewPanTile(dx, dy);
            }
        }
    	
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (mMode ==  ControlMode.ZOOM) {       
            // do nothing
        } else if (mMode == ControlMode.PTZ) {       
            // goto utc time
            mContext.goPTZForUTC();
        } else {
        	if(mContext != null)
        	{      		
        		int ch;
    			ch = mContext.getOnTouchChannel((int)e.getX(), (int)e.getY());
    			// A negative result means the tap hit no view; that returns to the previous layout
    			// only when it differs from the current one.
    			if(ch < 0)
    			{
    				// Otherwise the channel under the finger is shown alone in a 1x1 layout.
    				if((m_nPrevDivide != m_nNowDivide) )
                    	mContext.gotoNextVisaul(m_nPrevDivide,m_nPrevVisualID);
    			}
    			else
    			{
    				mContext.gotoNextVisaul(1,ch);
    			}
        	}    
        }
        return true;
    }
                                                          
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (mMode == ControlMode.ZOOM) {
            
        } else {
            int orientation = mContext.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) { 
                android.view.View actionbar = mContext.findViewById(R.id.actionbar);
                
                RemoteDVRApplication curApp = (RemoteDVRApplication)mContext.getApplication();
                // The panel to toggle depends on whether the application's Z-Wave panel is open.
                android.view.View panel = mContext.findViewById(
                		curApp.m_bIsZWavePanelOpened?R.id.panel_live_bottom_zwave:R.id.panel_live);
                
                if (actionbar != null) {
                    actionbar.setVisibility(actionbar.getVisibility() == android.view.View.VISIBLE ? 
                            android.view.View.INVISIBLE : android.view.View.VISIBLE);
                }
                if (panel != null) {
                    panel.setVisibility(panel.getVisibility() == android.view.View.VISIBLE ?  
                            android.view.View.INVISIBLE : android.view.View.VISIBLE);
                }
            }
        }
        return true;
    }

    @Override
    public boolean onTouch(android.view.View v, MotionEvent event) {

        if (mMode == ControlMode.PTZ) {
            // Only a lift after a drag is consumed here; returning false hands every other event
            // to GLPanel.onTouchEvent.
            if (mPTZMoving) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mPTZMoving = false;
                    mContext.getEvent().sendEmptyMessage(Event.PEERPTZ_STOP);
                    return true;
                }
            }
        } else if (mMode == ControlMode.ZOOM) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_UP) {
            }
        }
        return false;
    }
    

    public void setZoomState(ZoomState state) {
        mState = state;
    }

    public ZoomState getZoomState() {
        return mState;
    }

    enum ControlMode {
        NONE, ZOOM, PTZ,
    }
}
