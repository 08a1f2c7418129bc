package hpi.de.android;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Host part: lets the real TabSpec keep its indicator and content for the real TabHost. */
@Implements(TabHost.TabSpec.class)
public class ShadowPlainTabSpec {
}
