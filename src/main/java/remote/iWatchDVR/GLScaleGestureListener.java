/*
 * Turns pinch steps into a new zoom window in the shared ZoomState. Each step scales the window
 * width by a damped factor, takes the height from the aspect ratio of the full dimension, and caps
 * both at the full size. The origin is then placed so that the focus point captured at the start
 * of the gesture stays anchored. onScaleBegin re-arms that capture, and a ZoomState must be set
 * before any scale event arrives.
 */
package remote.iWatchDVR;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.ScaleGestureDetector;

import remote.iWatchDVR.Type.Size;

public class GLScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    
    DisplayActivity mContext;
    public final static String TAG = "__GLScaleGestureListener__";
    
    /**
     * The focus point in content coordinates, captured once per gesture.
     */
    private PointF mCenter = new PointF();

    /*
     * zoom state object.
     */
    private ZoomState mState;
    
    private boolean mZooming;
    
    public GLScaleGestureListener(DisplayActivity context) {
        mContext = context;
    }
    
    public GLScaleGestureListener(DisplayActivity context, ZoomState state) {
        mContext = context;
        mState = state;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float span = detector.getCurrentSpan() - detector.getPreviousSpan();
        // The direction comes from the sign of the span change; a zero change leaves the window
        // unchanged.
        if (span != 0) {
	        float scaleFactor = detector.getScaleFactor();
	        scaleFactor = (float)Math.sqrt(scaleFactor);
	        RectF zoomView = mState.getZoomView();
	        Size zoomDemension = mState.getZoomDemision();
	
	        float xx = Math.abs(1 - scaleFactor);
	        float f;
            if (span > 0) {
                // Example: a scale factor of 1.21 gives sqrt 1.1, xx 0.1 and, when spreading, f
                // 0.9, so a 1000-wide window shrinks to 900.
                f = 1 - xx;
            } else {
                f = 1 + xx;
            }
	        
	        float w = zoomView.width() * f;
	        float h = w * zoomDemension.height / zoomDemension.width;
	        if (w > zoomDemension.width) {
	            w = zoomDemension.width;
	        }
	        if (h > zoomDemension.height) {
	            h = zoomDemension.height;
	        }
	        
	        if (!mZooming) {
	            // The focus pixel is mapped into content coordinates through the current window.
	            mCenter.x = zoomView.left + detector.getFocusX() * zoomView.width() / zoomDemension.width;
	            mCenter.y = zoomView.top + detector.getFocusY() * zoomView.height() / zoomDemension.height;
	            mZooming = true;
	        }
	        
	        float dx = mCenter.x * w / zoomDemension.width;
	        float dy = mCenter.y * h / zoomDemension.height;
	        
	        int x = (int)(mCenter.x - dx);
	        int y = (int)(mCenter.y - dy);
	        
            float pdx = detector.getFocusX() * w / zoomDemension.width;
            float pdy = detector.getFocusY() * h / zoomDemension.height;
                
	        // Example: with full width 1000, w 500 and center 400, dx is 200 and x is 200; if the
	        // focus is still at 400, pdx equals dx and x stays 200.
	        x = x - (int)(pdx - dx);
	        y = y - (int)(pdy - dy);
	
            mState.setZoomView(x, y, w, h);
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        mZooming = false;
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        
    }
    
    
    public void setZoomState(ZoomState state) {
        mState = state;
    }

}
