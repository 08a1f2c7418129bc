/*
 * SlidingPaneLayout variant that stops a closed pane from reacting to touches and closes an open
 * pane when a touch outside the menu view is lifted. Opening and closing are logged at debug
 * level.
 */
package de.fenvilin.smartmap.gui.views;

import android.content.Context;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class SlidingPaneLayoutNoTouch extends SlidingPaneLayout {

    private View mMenuView;

    public SlidingPaneLayoutNoTouch(Context context) {
        super(context);
    }

    public SlidingPaneLayoutNoTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingPaneLayoutNoTouch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean openPane() {
        Log.d("SlidingPane", "openPane is called");
        return super.openPane();
    }

    @Override
    public boolean closePane() {
        Log.d("SlidingPane", "closePane is called");
        return super.closePane();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isOpen() && ev.getAction() == MotionEvent.ACTION_UP) {
            closePane();
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While the pane is closed no touch is intercepted, so the children receive every event.
        if (!isOpen())
            return false;
        if (mMenuView != null) {
            // Touches left of the menu view's right edge get the normal handling. Any other touch,
            // or every touch when no menu view is set, is intercepted so that onTouchEvent can
            // close the pane on ACTION_UP.
            if (ev.getX() < mMenuView.getWidth()) {
                return super.onInterceptTouchEvent(ev);
            }
        }
        return true;
    }

    public void setMenuView(View menu) {
        mMenuView = menu;
    }

}
