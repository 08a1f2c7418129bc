/*
 * Draws a cluster marker: the marker bitmap is scaled to the display density, copied, and the
 * cluster's snippet text is painted onto it at a fixed spot, and the result becomes the icon. The
 * nested factory builds clusters from a list of annotations or from a single point, passing all
 * arguments through to the matching constructor.
 */
package hpi.de.android.annotation;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import de.fenvilin.smartmap.clustering.ClusterViewFactory;
import de.fenvilin.smartmap.clustering.view.ClusterWithCount;
import de.fenvilin.smartmap.clustering.view.ClusterableAnnotation;

import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * Defines a custom cluster marker that displays the count of realestate behind it.
 *
 */
public class BLCRealEstateCluster extends ClusterWithCount {

    public BLCRealEstateCluster(MapView mapView, GeoPoint point, String title, String snippet) {
        super(mapView, point, title, snippet);
    }

    public BLCRealEstateCluster(MapView mapView, List<ClusterableAnnotation> clusterables, String title, String snippet) {
        super(mapView, clusterables, title, snippet);
    }

    @Override
    public void setMarkerAndDensity(Drawable marker, Resources resources) {
        // The marker must be a BitmapDrawable, or this cast throws ClassCastException.
        Bitmap original = ((BitmapDrawable) marker).getBitmap();
        // Scales the bitmap from its own density to the display's, then copies it as a mutable
        // ARGB_8888 bitmap, since a Canvas can only draw on a mutable bitmap.
        Bitmap bm = Bitmap.createScaledBitmap(original, original.getScaledWidth(resources.getDisplayMetrics()), original.getScaledHeight(resources.getDisplayMetrics()), true)
                .copy(Bitmap.Config.ARGB_8888, true);
        final Canvas canvas = new Canvas(bm);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        // The colour has a zero alpha byte, so the setAlpha(255) that follows is needed to make
        // the text opaque.
        paint.setColor(0xC42800);
        paint.setAlpha(255);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,14, resources.getDisplayMetrics()));

        paint.setTextAlign(Paint.Align.CENTER);
        // The text centre sits at a fixed share of the bitmap size; for a 170×280 bitmap that is
        // (108, 124).
        float textCenterX = bm.getWidth() * 54f / 85f;
        float textCenterY = bm.getHeight() * 62f / 140f;
        // Ascent is negative, so this is a small negative offset. For example, ascent -13 and
        // descent 4 give (int) -9 / 2 = -4, which moves the baseline down 4 pixels so the text is
        // vertically centred on textCenterY.
        int yTextOffset = (int) (paint.descent() + paint.ascent()) / 2;
        canvas.drawText(getSnippet(), textCenterX, textCenterY - yTextOffset, paint);

        setIcon(new BitmapDrawable(resources, bm));
    }

    /**
     * Factory class for BLCRealEstateClusters
     */
    public static class Factory implements ClusterViewFactory<BLCRealEstateCluster> {

        @Override
        public BLCRealEstateCluster create(MapView mapView, List<ClusterableAnnotation> clusterables, String title, String snippet) {
            return new BLCRealEstateCluster(mapView, clusterables, title, snippet);
        }

        @Override
        public BLCRealEstateCluster create(MapView mapView, GeoPoint clusterPoint, String title, String snippet) {
            return new BLCRealEstateCluster(mapView, clusterPoint, title, snippet);
        }
    }
}
