/*
 * Drawer layout that treats its first child as the content and its second as a start-side drawer.
 * While the drawer is open, a tap release the drawer does not consume either closes it, when modal
 * and close-on-touch are both on, or is passed to the content shifted by half the drawer width.
 * The content can also be shifted sideways to a fixed offset.
 */
package de.fenvilin.smartmap.view;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;

public class TapClosableDrawerLayout extends DrawerLayout {
    private int mLastContentViewOffset;
    private boolean mModal = true;
    private boolean mCloseOnTouch = true;

    public TapClosableDrawerLayout(Context context) {
        super(context);
    }

    public TapClosableDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TapClosableDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * Uses a zero-length translate animation kept after it ends, running from the last offset to
     * the new one, so the offset is absolute; calling with 200 and then 50 moves the content to
     * 200 and then back to 50.
     */
    public void setContentViewOffset(int absOffset) {
        TranslateAnimation anim = new TranslateAnimation(mLastContentViewOffset, absOffset, 0f, 0f);
        anim.setDuration(0);
        anim.setFillAfter(true);
        getContentView().startAnimation(anim);
        mLastContentViewOffset = absOffset;
    }

    public View getContentView() {
        return this.getChildAt(0);
    }


    public View getDrawerView() {
        return this.getChildAt(1);
    }

    public void setModal(boolean modal) {
        this.mModal = modal;

        // A modal drawer darkens the content with a semi-transparent black scrim; otherwise the
        // scrim is fully transparent.
        if (mModal) {
            this.setScrimColor(0x99000000);
        } else {
            this.setScrimColor(0x00000000);
        }
    }

    public void setCloseOnTouchEnabled(boolean closeOnTouchEnabled) {
        this.mCloseOnTouch = closeOnTouchEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // With the drawer closed, events get the default handling.
        if (!isDrawerOpen(Gravity.START)) {
            return super.onTouchEvent(e);
        }

        boolean res = false;

        // Only the release is handled specially, and the drawer gets it first.
        if (e.getAction() == MotionEvent.ACTION_UP) {
            res = this.getDrawerView().dispatchTouchEvent(e);
            if (!res) {
                if (mModal && mCloseOnTouch) {
                    closeDrawer(Gravity.START);
                    res = true;
                } else {
                    // forward the tap to the content view, shifted by half the drawer width
                    int dW = this.getDrawerView().getWidth();
                    // For a 300-pixel drawer the tap moves 150 pixels left; the shift is undone
                    // before falling back to the default handling.
                    e.offsetLocation(-dW/2, 0);
                    res = this.getContentView().dispatchTouchEvent(e);

                    if (!res) {
                        e.offsetLocation(dW/2, 0);
                        return super.onTouchEvent(e);
                    }
                }
            }
        } else {
            return super.onTouchEvent(e);
        }

        return res;
    }


}
