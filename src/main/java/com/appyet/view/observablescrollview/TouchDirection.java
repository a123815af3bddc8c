package com.appyet.view.observablescrollview;

import android.view.MotionEvent;

/** Follows one touch of an observable view and tells its callbacks where it started and went. */
class TouchDirection {
    private float downY;

    void onTouch(MotionEvent ev, ObservableScrollViewCallbacks callbacks) {
        if (callbacks == null) return;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                callbacks.onDownMotionEvent();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                float moved = ev.getY() - downY;
                callbacks.onUpOrCancelMotionEvent(moved < 0 ? ScrollState.UP : moved > 0 ? ScrollState.DOWN : ScrollState.STOP);
                break;
            default:
                break;
        }
    }
}
