/*
 * Overlay that outlines the quad tree's cluster rectangles on the map, for the current zoom level.
 * On each draw it fetches the rectangles from the QuadTree, but only when none are cached or the
 * zoom has changed. It then projects each rectangle's corners and center to screen pixels and
 * draws four edges plus a small center square in blue.
 */
package de.fenvilin.smartmap.clustering.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import de.fenvilin.smartmap.clustering.QuadRect;
import de.fenvilin.smartmap.clustering.QuadTree;

import java.util.List;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class QuadTreeOverlay extends Overlay {

    private QuadTree mQuadTree;

    /**
     * Starts at 0 and is paired with the null check in draw, so the first draw always loads the
     * list even at zoom 0.
     */
    private int prevZoomLevel = 0;
    /**
     * The cache is keyed only on zoom level, so changes in the tree at the same zoom are not
     * picked up.
     */
    private List<QuadRect> mClustersInArea;

    private Paint standardP;

    /**
     * These reusable Points receive projected pixels on every draw, so no new objects are needed
     * per rectangle.
     */
    private Point leftBorderPoint;
    private Point rightBorderPoint;
    private Point centerPoint;

    public QuadTreeOverlay(Context ctx, QuadTree quadTree) {
        super(ctx);
        this.mQuadTree = quadTree;
        this.leftBorderPoint = new Point();
        this.rightBorderPoint = new Point();
        this.centerPoint = new Point();
        this.standardP = new Paint();
        standardP.setColor(Color.BLUE);
        standardP.setStrokeWidth(2.0f);
    }

    @Override
    public void draw(Canvas c, org.osmdroid.views.MapView mapView, boolean shadow) {
        Projection proj = mapView.getProjection();

        // Refetches only on first use or after a zoom change; panning reuses the cached list.
        if(mClustersInArea == null || prevZoomLevel != mapView.getZoomLevel()) {
            mClustersInArea = mQuadTree.getClustersArea(mapView.getZoomLevel());
            prevZoomLevel = mapView.getZoomLevel();
        }

        for(QuadRect cluster: mClustersInArea) {
            IGeoPoint clusterCenter = cluster.getCenter();

            // Two opposite corners of the rectangle: the center minus and plus the half sizes, in
            // degrees of latitude and longitude.
            IGeoPoint lefTop = new GeoPoint(clusterCenter.getLatitude()-cluster.getHalfVSize(), clusterCenter.getLongitude()-cluster.getHalfHSize());
            IGeoPoint rightBottom = new GeoPoint(clusterCenter.getLatitude()+cluster.getHalfVSize(), clusterCenter.getLongitude()+cluster.getHalfHSize());

            proj.toPixels(lefTop, leftBorderPoint);
            proj.toPixels(rightBottom, rightBorderPoint);
            proj.toPixels(clusterCenter, centerPoint);
            // The four lines join the two projected corners into the rectangle's outline.
            c.drawLine(leftBorderPoint.x, leftBorderPoint.y, leftBorderPoint.x, rightBorderPoint.y, this.standardP);
            c.drawLine(leftBorderPoint.x, rightBorderPoint.y, rightBorderPoint.x, rightBorderPoint.y, this.standardP);
            c.drawLine(rightBorderPoint.x, rightBorderPoint.y, rightBorderPoint.x, leftBorderPoint.y, this.standardP);
            c.drawLine(rightBorderPoint.x, leftBorderPoint.y, leftBorderPoint.x, leftBorderPoint.y, this.standardP);
            // Marks the center with an 8 by 8 pixel square.
            c.drawRect(centerPoint.x-4, centerPoint.y-4, centerPoint.x+4, centerPoint.y+4, this.standardP);
        }
    }
}
