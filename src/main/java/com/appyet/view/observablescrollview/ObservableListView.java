package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView that tells its callbacks when a touch starts and which way it moved when it ends.
 */
public class ObservableListView extends ListView {
    private final TouchDirection touch = new TouchDirection();
    private ObservableScrollViewCallbacks callbacks;

    public ObservableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        touch.onTouch(ev, callbacks);
        return super.dispatchTouchEvent(ev);
    }
}
