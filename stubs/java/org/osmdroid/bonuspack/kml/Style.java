// Stands in for osmbonuspack's kml Style: icon, line and fill used when overlays are built.
package org.osmdroid.bonuspack.kml;

import android.graphics.Bitmap;

public class Style {
    public Bitmap mIcon;
    public int mLineColor;
    public float mLineWidth;
    public int mFillColor;

    public Style(Bitmap icon, int lineColor, float lineWidth, int fillColor) {
        mIcon = icon;
        mLineColor = lineColor;
        mLineWidth = lineWidth;
        mFillColor = fillColor;
    }
}
