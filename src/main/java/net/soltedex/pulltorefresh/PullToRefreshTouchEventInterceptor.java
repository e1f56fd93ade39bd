package net.soltedex.pulltorefresh;

import android.view.MotionEvent;

/**
 * Forwards each move of a touch gesture to the listener together with the event before it, so the
 * listener can compare two positions.
 */
public class PullToRefreshTouchEventInterceptor {
	public interface OnTouchEventInterceptorListener{
		public boolean onPullToRefreshScrollChanged(MotionEvent previousEvent, MotionEvent currentEvent);
	}
	
	private OnTouchEventInterceptorListener mOnTouchEventInterceptorListener;
	private MotionEvent mPreviousMotionEvent;
	
	public PullToRefreshTouchEventInterceptor(OnTouchEventInterceptorListener onTouchEventInterceptorListener){
		if(onTouchEventInterceptorListener == null){
			throw new NullPointerException("OnTouchEventInterceptorListener must not be null");
		}
		mOnTouchEventInterceptorListener = onTouchEventInterceptorListener;
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		switch(event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// The copy is kept because the passed event is not ours to hold after this call
			// returns. The copy is freed on up or cancel, or replaced on the next move.
			mPreviousMotionEvent = MotionEvent.obtain(event);
			break;
			
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if(mPreviousMotionEvent != null) {
				mPreviousMotionEvent.recycle();
			}
			mPreviousMotionEvent = null;
			break;
			
		case MotionEvent.ACTION_MOVE:
			// The previous event is null when a move arrives without a preceding down.
			handled = mOnTouchEventInterceptorListener.onPullToRefreshScrollChanged(mPreviousMotionEvent, event);
			if(mPreviousMotionEvent != null) {
				mPreviousMotionEvent.recycle();
			}
			// Copy the current event before returning, so it can serve as the previous event on
			// the next move.
			mPreviousMotionEvent = MotionEvent.obtain(event);
			break;
		}
		
		return handled;
	}
}
