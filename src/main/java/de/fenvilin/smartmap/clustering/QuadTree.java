/*
 * Wraps a root QuadTreeNode over a fixed rectangle and adds filtering on top of it. Every inserted
 * annotation is recorded, but only those the current filter accepts go into the tree. The tree can
 * be rebuilt from that record when the filter changes. Queries are passed to the root, which calls
 * back here for the cluster view factory, the cluster marker and the screen-dependent minimum zoom
 * level.
 */
package de.fenvilin.smartmap.clustering;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import de.fenvilin.smartmap.clustering.filter.ClusterableAnnotationFilter;
import de.fenvilin.smartmap.clustering.view.ClusterableAnnotation;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * QuadTree interface to the client
 */
public class QuadTree<ClusterView extends ClusterableAnnotation> {
	private QuadTreeNode<ClusterView> mRootNode;
	private Drawable mClusterMarker;
	private ClusterViewFactory<ClusterView> mClusterViewFactory;
	/**
	 * Every annotation ever passed to insertAnnotation, including ones the filter rejected, so
	 * that reapplyFilter can rebuild the tree from them.
	 */
	private List<ClusterableAnnotation> mUnfilteredAnnotations;
	private ClusterableAnnotationFilter mFilter;
	private QuadRect mBoundary;
	private Context mContext;

	public QuadTree(Context context, GeoPoint center, double hSize,
			double vSize, Drawable clusterMarker,
			ClusterViewFactory<ClusterView> clusterViewFactory,
			ClusterableAnnotationFilter filter) {
		mContext = context;
		mClusterMarker = clusterMarker;
		mClusterViewFactory = clusterViewFactory;
		mUnfilteredAnnotations = new ArrayList<ClusterableAnnotation>();
		mFilter = filter;
		mBoundary = new QuadRect(center, hSize, vSize);
		mRootNode = new QuadTreeNode<ClusterView>(this, mBoundary, mContext);
	}

	/**
	 * Returns true for an annotation the filter rejects even though it is not placed in the tree.
	 * Returns false when the root does not accept its position. The annotation stays in the record
	 * in both cases.
	 */
	public boolean insertAnnotation(ClusterableAnnotation annotation) {
		mUnfilteredAnnotations.add(annotation);
		if (mFilter != null && !mFilter.matches(annotation)) {
			return true;
		}
		return mRootNode.insert(annotation);
	}

	public void setClusterMarker(Drawable drawable) {
		mClusterMarker = drawable;
	}

	public Drawable getClusterMarker() {
		return mClusterMarker;
	}

	/**
	 * The tree keeps its current contents until reapplyFilter is called. However, leaf queries in
	 * QuadTreeNode apply whichever filter is set at query time.
	 */
	public void setFilter(ClusterableAnnotationFilter filter) {
		mFilter = filter;
	}

	public ClusterableAnnotationFilter getFilter() {
		return mFilter;
	}

	/**
	 * Discards the old root and reinserts each recorded annotation in insertion order, skipping
	 * those the current filter rejects. A null filter keeps them all.
	 */
	public void reapplyFilter() {
		mRootNode = new QuadTreeNode<ClusterView>(this, mBoundary, mContext);
		for (ClusterableAnnotation annotation : mUnfilteredAnnotations) {
			if (mFilter == null || mFilter.matches(annotation)) {
				mRootNode.insert(annotation);
			}
		}
	}

	public boolean containsAnnotation(ClusterableAnnotation a) {
		return mRootNode.contains(a);
	}

	public List<ClusterableAnnotation> getAnnotationsInArea(MapView mapView,
			int zoomLevel, QuadRect area) {
		return mRootNode.getAnnotationsInArea(mapView, zoomLevel, area);
	}

	public List<QuadRect> getClustersArea(int zoomLevel) {
		return mRootNode.getClustersArea(zoomLevel);
	}

	protected ClusterViewFactory<ClusterView> getClusterViewFactory() {
		return mClusterViewFactory;
	}

	/**
	 * Nodes subtract this value from the map zoom to get a tree depth. For example, on a 720x1280
	 * screen the smaller side is 720, so this returns 9, and zoom 12 becomes depth 3.
	 */
	protected int getMinZoomLevel() {
		WindowManager wm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int minSize = Math.min(metrics.widthPixels, metrics.heightPixels);
		if (minSize <= 480) {
			return 10;
		} else {
			return 9;
		}
	}

}
