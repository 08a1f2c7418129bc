/*
 * Cluster marker whose icon is the given marker bitmap with its snippet text drawn in a rounded,
 * semi-transparent box at the lower right. setMarkerAndDensity does all the drawing once and
 * installs the result as the icon. The Factory mirrors Cluster's two constructors.
 */
package de.fenvilin.smartmap.clustering.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import de.fenvilin.smartmap.clustering.ClusterViewFactory;

import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class ClusterWithCount extends Cluster {

    public ClusterWithCount(MapView mapView, GeoPoint point, String title, String snippet) {
        super(mapView, point, title, snippet);
    }

    public ClusterWithCount(MapView mapView, List<ClusterableAnnotation> clusterables, String title, String snippet) {
        super(mapView, clusterables, title, snippet);
    }

    @Override
    public void setMarkerAndDensity(Drawable marker, Resources resources) {
        // The cast only works for bitmap-backed drawables; any other Drawable type throws
        // ClassCastException.
        Bitmap bg = ((BitmapDrawable)marker).getBitmap();
        // Scaling to the display metrics gives the marker its on-screen pixel size, and the
        // ARGB_8888 copy is mutable, which a Canvas needs to draw into it.
        Bitmap bm = Bitmap.createScaledBitmap(
                bg,
                bg.getScaledWidth(resources.getDisplayMetrics()),
                bg.getScaledHeight(resources.getDisplayMetrics()),
                true)
                .copy(Bitmap.Config.ARGB_8888, true);

        Canvas canvas = new Canvas(bm);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(android.graphics.Color.WHITE);
        paint.setAlpha(180);

        float right = bm.getWidth();
        // Box width is width times snippet length over 4, but at least a third of the width, both
        // in integer math. For width 40 and snippet "12": 40*2/4 = 20 beats 40/3 = 13, so left =
        // 20. For a one-character snippet, 10 loses to 13 and left = 27. From five characters on,
        // left goes negative and the box spans the whole width.
        float left = right - Math.max(bm.getWidth() * getSnippet().length() / 4, bm.getWidth() / 3);
        // The box covers the lowest third. For height 40, 80/3 = 26 in integer division, so top is
        // 26.
        float top = bm.getHeight()*2 / 3;
        float bottom = bm.getHeight();

        RectF rectF = new RectF(left, top, right, bottom);
        canvas.drawRoundRect(rectF, 5, 5, paint);

        paint.setColor(android.graphics.Color.DKGRAY);
        paint.setAlpha(255);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, resources.getDisplayMetrics()));
        paint.setTextAlign(Paint.Align.CENTER);
        // ascent is negative and descent positive, so their mean is the offset from the baseline
        // to the glyphs' middle; subtracting it centers the text vertically in the box.
        int yTextOffset = (int)(paint.descent() + paint.ascent()) / 2;
        canvas.drawText(getSnippet(), (left+right)/2, (bottom+top)/2 - yTextOffset, paint);

        setIcon(new BitmapDrawable(resources, bm));
    }

    public static class Factory implements ClusterViewFactory<ClusterWithCount> {

        @Override
        public ClusterWithCount create(MapView mapView, List<ClusterableAnnotation> clusterables, String title, String snippet) {
            return new ClusterWithCount(mapView, clusterables, title, snippet);
        }

        @Override
        public ClusterWithCount create(MapView mapView, GeoPoint clusterPoint, String title, String snippet) {
            return new ClusterWithCount(mapView, clusterPoint, title, snippet);
        }
    }
}
