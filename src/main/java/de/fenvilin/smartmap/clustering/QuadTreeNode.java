/*
 * Holds a region quadtree over map points and turns it into cluster views for a zoom level. Each
 * node is a leaf whose items share one position, a node with four quarter-size children, or an
 * empty node with neither. Inserting a different position into a leaf splits it and pushes both
 * positions down. Every node keeps running sums of leaf positions and a leaf count, updated up the
 * parent chain, to place cluster markers at a mean centre. Queries turn the zoom into a depth and
 * collapse each populated node at that depth into one cluster view, recounting visible items on
 * every call.
 */
package de.fenvilin.smartmap.clustering;

import android.content.Context;
import android.util.Log;

import de.fenvilin.smartmap.clustering.view.ClusterableAnnotation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * A tree node represents a rectangular area of the map. If the area contains
 * more than one item, it is partitioned in 4 subareas, represented by the node
 * children.
 */
public class QuadTreeNode<ClusterView extends ClusterableAnnotation> {
	private static final String TAG = "smartmap";

	private QuadRect mBoundary;
	private QuadTreeNode mParent;
	private List<QuadTreeNode> mChildren;
	private QuadTree<ClusterView> mTree;
	private List<ClusterableAnnotation> mItems; // leaf only
	/**
	 * Sum, not mean, of the one position of each leaf below this node. It is divided by
	 * mMeanCoordinatesCount only when a query needs it.
	 */
	private double mMeanLatitude;
	private double mMeanLongitude;
	/**
	 * Number of leaves (distinct positions) below this node, which is the divisor for the mean
	 * centre.
	 */
	private int mMeanCoordinatesCount = 0;
	/**
	 * Items that were in the query area and passed the filter during the latest query. It is reset
	 * and rebuilt by every query.
	 */
	private int mSubtreeItemCount;
	/**
	 * Depth from the root: the root is 0 and each child is its parent's depth plus 1.
	 */
	private int mClusterLevel;
	private Context mContext;


	public QuadTreeNode(QuadTree tree, QuadRect boundary, QuadTreeNode parent,
			int clusterLevel, Context context) {
		mContext = context;
		mTree = tree;
		mParent = parent;
		mBoundary = boundary;
		mMeanLatitude = 0;
		mMeanLongitude = 0;
		mMeanCoordinatesCount = 0;
		mSubtreeItemCount = 0;
		mClusterLevel = clusterLevel;
	}

	public QuadTreeNode(QuadTree tree, QuadRect boundary, Context context) {
		this(tree, boundary, null, 0, context);
	}

	public QuadTreeNode(QuadTree tree, GeoPoint center, double hSize,
			double vSize, Context context) {
		this(tree, new QuadRect(center, hSize, vSize), null, 0, context);
	}

	public boolean insert(ClusterableAnnotation item) {
		return insert(new ClusterableAnnotation[] { item });
	}

	public boolean insert(ClusterableAnnotation[] items) {
		// All items in one call share the first item's position. Callers pass either a single item
		// or a leaf's whole list, which has one position.
		GeoPoint p = items[0].getPosition();

		if (mBoundary.containsPoint(p)) {
			for (ClusterableAnnotation item : items) {
				// Each node the items pass through overwrites this, so after insertion each item
				// refers to the leaf that holds it.
				item.setContainingCluster(this);
			}

			if (isLeaf()) {
				// Same position: the items join the leaf without a split, so the leaf count and
				// mean sums stay unchanged.
				if (mItems.get(0).getPosition().equals((items[0].getPosition()))) {
					Collections.addAll(mItems, items);
					return true;
				} else {
					List<ClusterableAnnotation> tmpItems = mItems;
					mItems = null;
					// Drops this leaf's single contribution from itself and all ancestors.
					// Reinserting its items into a child adds it back one level lower, so each
					// ancestor still counts it once.
					removeFromMeanCenter(tmpItems.get(0).getPosition());
					subdivide();
					// After subdivide this node has children, so the reinsertion goes straight to
					// a child. The new items then fall through to the loop below. If both
					// positions land in the same quadrant, that child splits again.
					insert(tmpItems.toArray(new ClusterableAnnotation[0]));
				}
			} else if (isEmptyCluster()) {
				mItems = new ArrayList<ClusterableAnnotation>();
				Collections.addAll(mItems, items);
				// A new leaf contributes its position once to every ancestor's mean sums, however
				// many items it holds.
				addToMeanCenter(p);
				return true;
			}

			// The first accepting child wins, which settles points on a shared edge that
			// the padding lets two children accept.
			for (QuadTreeNode child : mChildren) {
				if (child.insert(items)) {
					return true;
				}
			}

			// Reached only if no child accepts a point this node accepted.
			Log.e(TAG, "SHOULD NOT HAPPEN!");
			return false;
		}

		// The point lies outside this node's padded bounds, and false tells the caller to try the
		// next child.
		return false;
	}

	public List<ClusterableAnnotation> getAllNodes() {
		List<ClusterableAnnotation> nodes = new ArrayList<ClusterableAnnotation>();

		if (isLeaf()) {
			nodes.addAll(mItems);
		} else if (!isEmptyCluster()) {
			for (QuadTreeNode child : mChildren) {
				nodes.addAll(child.getAllNodes());
			}
		} else {
			if (mItems != null) {
				nodes.addAll(mItems);
			}
		}
		
		return nodes;
	}

	/**
	 * Walks up to the root before adjusting this node, so every ancestor's sums and leaf count
	 * change together.
	 */
	private void removeFromMeanCenter(GeoPoint p) {
		if (mParent != null) {
			mParent.removeFromMeanCenter(p);
		}
		mMeanLatitude -= p.getLatitude();
		mMeanLongitude -= p.getLongitude();
		mMeanCoordinatesCount--;
	}

	private void addToMeanCenter(GeoPoint p) {
		if (mParent != null) {
			mParent.addToMeanCenter(p);
		}
		mMeanLatitude += p.getLatitude();
		mMeanLongitude += p.getLongitude();
		mMeanCoordinatesCount++;
	}

	/**
	 * Adds to this node and every ancestor. This is how the per-query counts collect up the tree.
	 */
	private void increaseSubtreeItemCount(int count) {
		if (mParent != null) {
			mParent.increaseSubtreeItemCount(count);
		}
		mSubtreeItemCount += count;
	}

	/**
	 * Splits into four children, each half as wide and half as tall, centred a quarter of the
	 * parent size from the parent centre. For a centre (lat 50, lon 10) with hSize 4 and vSize 2,
	 * the offsets are 1 and 0.5, and the children sit at (49.5,9), (50.5,9), (50.5,11) and
	 * (49.5,11), each 2 wide and 1 tall. Their list order decides which child takes a point that
	 * lies on a shared edge.
	 */
	private void subdivide() {

		double hHSize = mBoundary.getHalfHSize();
		double hVSize = mBoundary.getHalfVSize();

		double hOffset = hHSize / 2;
		double vOffset = hVSize / 2;

		double longitude = mBoundary.getCenter().getLongitude();
		double latitude = mBoundary.getCenter().getLatitude();

		GeoPoint northWestPoint = new GeoPoint(latitude - vOffset, longitude
				- hOffset);
		GeoPoint northEastPoint = new GeoPoint(latitude + vOffset, longitude
				- hOffset);
		GeoPoint southEastPoint = new GeoPoint(latitude + vOffset, longitude
				+ hOffset);
		GeoPoint southWestPoint = new GeoPoint(latitude - vOffset, longitude
				+ hOffset);

		mChildren = new ArrayList<QuadTreeNode>();

		mChildren.add(new QuadTreeNode(mTree, new QuadRect(northWestPoint,
				hHSize, hVSize), this, mClusterLevel + 1, mContext));
		mChildren.add(new QuadTreeNode(mTree, new QuadRect(northEastPoint,
				hHSize, hVSize), this, mClusterLevel + 1, mContext));
		mChildren.add(new QuadTreeNode(mTree, new QuadRect(southEastPoint,
				hHSize, hVSize), this, mClusterLevel + 1, mContext));
		mChildren.add(new QuadTreeNode(mTree, new QuadRect(southWestPoint,
				hHSize, hVSize), this, mClusterLevel + 1, mContext));

	}

	public List<ClusterableAnnotation> getAnnotationsInArea(MapView mapview,
			int targetZoomLevel, QuadRect area) {
		// Map zoom becomes tree depth, clamped at 0. With a minimum of 9, zoom 7 gives 0, so the
		// whole tree collapses into one cluster at the root.
		targetZoomLevel = targetZoomLevel - mTree.getMinZoomLevel();
		if (targetZoomLevel < 0) {
			targetZoomLevel = 0;
		}
		return getAnnotationsInAreaRecursive(mapview, targetZoomLevel, 0, area);
	}

	private List<ClusterableAnnotation> getAnnotationsInAreaRecursive(
			MapView mapView, int targetZoomLevel, int zoomLevelCounter,
			QuadRect area) {
		// Each node resets itself before its children run. Their leaf calls then add to this
		// node's count starting from zero.
		mSubtreeItemCount = 0;
		List<ClusterableAnnotation> annotationsInArea = new ArrayList<ClusterableAnnotation>();

		if (mBoundary.intersectsQuadRect(area)) {
			List<ClusterableAnnotation> filteredAnnotations = new ArrayList<ClusterableAnnotation>();

			if (isLeaf()) {
				// A leaf's items share one position, so testing the first item decides for all of
				// them.
				if (area.containsPoint(mItems.get(0).getPosition())) {
					if (mTree.getFilter() != null) {
						filteredAnnotations.addAll(mTree.getFilter().apply(
								mItems));
					} else {
						filteredAnnotations.addAll(mItems);
					}
					// Two or more surviving items become one cluster view whose description is
					// their count. One item is shown as itself. Zero items add nothing but still
					// count zero.
					if (filteredAnnotations.size() > 1) {
						ClusterView clusterView = mTree.getClusterViewFactory()
								.create(mapView, filteredAnnotations, "Cluster",
										String.valueOf(filteredAnnotations.size()));
						clusterView.setMarkerAndDensity(
								mTree.getClusterMarker(),
								mContext.getResources());
						clusterView.setContainingCluster(this);
						annotationsInArea.add(clusterView);
					} else {
						annotationsInArea.addAll(filteredAnnotations);
					}

					increaseSubtreeItemCount(filteredAnnotations.size());

				}
			} else if (!isEmptyCluster()) {
				// At or below the target depth, the children are visited only so their leaves add
				// to the counts. Their returned lists are discarded, and this node is shown as a
				// single cluster.
				if (zoomLevelCounter >= targetZoomLevel) {
					for (QuadTreeNode child : mChildren) {
						child.getAnnotationsInAreaRecursive(mapView,
								targetZoomLevel, zoomLevelCounter + 1, area);
					}

					// A nonzero count means at least one leaf lies below, so the divisor is at
					// least 1. The centre averages all leaf positions in the subtree, including
					// ones outside the area. For example, leaves at (50,10) and (52,14) give the
					// centre (51,12).
					if (mSubtreeItemCount != 0) {
						double lat = mMeanLatitude / mMeanCoordinatesCount;
						double lon = mMeanLongitude / mMeanCoordinatesCount;
						GeoPoint clusterCenter = new GeoPoint(lat, lon);
						ClusterView clusterView = mTree.getClusterViewFactory()
								.create(mapView, clusterCenter, "Cluster",
										String.valueOf(mSubtreeItemCount));
						clusterView.setMarkerAndDensity(
								mTree.getClusterMarker(),
								mContext.getResources());
						clusterView.setContainingCluster(this);
						annotationsInArea.add(clusterView);
					}

				} else {
					// Above the target depth, the children's results are merged so that deeper
					// clusters or single items show through.
					for (QuadTreeNode child : mChildren) {
						annotationsInArea.addAll(child
								.getAnnotationsInAreaRecursive(mapView,
										targetZoomLevel, zoomLevelCounter + 1,
										area));
					}

				}
			}
		}

		return annotationsInArea;
	}

	public boolean contains(ClusterableAnnotation a) {
		boolean foundContainer = false;

		if (isLeaf()) {
			foundContainer = mItems.contains(a);
		} else if (!isEmptyCluster()) {
			// descend into the child whose area covers the annotation
			IGeoPoint point = a.getPosition();
			// Checks children in the same order as insert, so a point on a shared edge is looked
			// for in the child that took it.
			QuadTreeNode node = getChildNodeContainingPoint(point);
			if (node != null && node.contains(a)) {
				foundContainer = true;
			}
		}

		return foundContainer;
	}

	private QuadTreeNode getChildNodeContainingPoint(IGeoPoint p) {
		for (QuadTreeNode node : mChildren) {
			if (node.getBoundary().containsPoint(p)) {
				return node;
			}
		}

		return null;
	}

	private boolean isLeaf() {
		// if this node has an item -> leaf
		return (mItems != null);
	}

	public int getSubtreeItemCount() {
		return mSubtreeItemCount;
	}

	public QuadRect getBoundary() {
		return mBoundary;
	}

	/**
	 * Also true for leaves, so callers test isLeaf first.
	 */
	private boolean isEmptyCluster() {
		// if this this node has no children -> empty cluster
		return (mChildren == null);
	}

	/**
	 * Returns the bounds of the root and of every node down to the target depth, including empty
	 * nodes. Only nodes with children are expanded further. For example, at depth 1 a split root
	 * yields five rectangles.
	 */
	public List<QuadRect> getClustersArea(int targetZoomLevel) {
		targetZoomLevel = targetZoomLevel - mTree.getMinZoomLevel();
		if (targetZoomLevel < 0) {
			targetZoomLevel = 0;
		}
		return getClustersArea(targetZoomLevel, 0);
	}

	private List<QuadRect> getClustersArea(int targetZoomLevel,
			int zoomLevelCounter) {
		List<QuadRect> clustersInArea = new ArrayList<QuadRect>();

		clustersInArea.add(mBoundary);

		if (zoomLevelCounter < targetZoomLevel && !isEmptyCluster()) {
			for (QuadTreeNode child : mChildren) {
				clustersInArea.addAll(child.getClustersArea(targetZoomLevel,
						zoomLevelCounter + 1));
			}
		}

		return clustersInArea;
	}

}
