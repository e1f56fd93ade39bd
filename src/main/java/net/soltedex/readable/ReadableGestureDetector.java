package net.soltedex.readable;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Reports each ACTION_MOVE to the listener paired with the event that came before it, so the
 * listener sees two consecutive touch positions.
 */
public class ReadableGestureDetector {
    private OnReadableGestureListener mOnReadableGestureListener;
    private Context mContext;
    private MotionEvent mPreviousMotionEvent;

    public interface OnReadableGestureListener {
        /**
         * onMove
         *
         * @param e1
         * @param e2
         * @return
         *         True if the event is consumed. False if the event is not consumed.
         */
        public boolean onMove(MotionEvent e1, MotionEvent e2);
    }

    /**
     * Creates a ReadableGestureDetector with the supplied listener.
     *
     * @param context the application's context
     * @param listener the listener invoked for all the callbacks, this must
     *            not be null.
     *
     * @throws NullPointerException if {@code listener} is null.
     */
    public ReadableGestureDetector(Context context, OnReadableGestureListener listener) {
        mContext = context;
        if (listener == null) {
            throw new NullPointerException("OnReadableGestureListener must not be null");
        }
        mOnReadableGestureListener = listener;
    }

    /**
     * Analyzes the given motion event and if applicable triggers the
     * appropriate callbacks on the {@link OnReadableGestureListener} supplied.
     *
     * @param ev The current motion event.
     * @return true if the {@link OnReadableGestureListener} consumed the event,
     *              else false.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = false;
        final int action = ev.getActionMasked();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // obtain keeps a copy of the event, because the framework may reuse ev after this
                // call returns.
                mPreviousMotionEvent = MotionEvent.obtain(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // e1 is null when no ACTION_DOWN has been seen since the last ACTION_UP, so the
                // listener must accept a null first argument. The previous event is recycled only
                // after the callback returns.
                handled = mOnReadableGestureListener.onMove(mPreviousMotionEvent, ev);
                if (mPreviousMotionEvent != null) {
                    mPreviousMotionEvent.recycle();
                }
                mPreviousMotionEvent = MotionEvent.obtain(ev);
                break;
            case MotionEvent.ACTION_UP:
                // reset
                if (mPreviousMotionEvent != null) {
                    mPreviousMotionEvent.recycle();
                }
                mPreviousMotionEvent = null;
                break;
        }
        return handled;
    }
}
