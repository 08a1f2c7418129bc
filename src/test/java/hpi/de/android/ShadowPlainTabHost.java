package hpi.de.android;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Host part: lets the real TabHost add and switch its tabs instead of Robolectric's fake. */
@Implements(TabHost.class)
public class ShadowPlainTabHost extends ShadowViewGroup {
}
