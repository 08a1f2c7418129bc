package hpi.de.android;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * Host part: Robolectric's shadow leaves ZoomButtonsController without its views, while osmdroid's
 * MapView sets its state on every tile source change and touch. The zoom buttons stay hidden here.
 */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtons extends ShadowZoomButtonsController {
    @Implementation
    protected void setZoomInEnabled(boolean enabled) {
    }

    @Implementation
    protected void setZoomOutEnabled(boolean enabled) {
    }

    @Implementation
    protected void setVisible(boolean visible) {
    }

    @Implementation
    protected boolean isVisible() {
        return false;
    }

    @Implementation
    protected boolean onTouch(View v, MotionEvent event) {
        return false;
    }
}
