package de.fenvilin.smartmap.clustering;

import org.osmdroid.api.IGeoPoint;

/**
 * Class to contain an rectangular area on the map
 */
public class QuadRect {

	private static final String TAG = "SMARTMAP:QuadRect";

	private IGeoPoint center;
	/**
	 * hSize spans longitude and vSize latitude, both in degrees; the halves are fixed at
	 * construction.
	 */
	private double hSize, vSize;
	private double halfVSize, halfHSize;
	private double offset;

	public QuadRect(IGeoPoint center, double hSize, double vSize) {
		this.center = center;
		this.hSize = hSize;
		this.vSize = vSize;

		// Pads the bounds, so a point on an edge still counts. Center lat 50, vSize 2 accepts
		// 48.99995 < lat < 51.00005.
		offset = 0.00005;

		this.halfHSize = hSize / 2;
		this.halfVSize = vSize / 2;
	}

	/**
	 * Both bounds are padded, so a point on a shared edge is inside either neighbour.
	 */
	public boolean containsPoint(IGeoPoint p) {
		return p.getLongitude() > center.getLongitude() - getHalfHSize() - offset
				&& p.getLongitude() < center.getLongitude() + getHalfHSize() + offset
				&& p.getLatitude() > center.getLatitude()
						- getHalfVSize()
						- offset
				&& p.getLatitude() < center.getLatitude()
						+ getHalfVSize()
						+ offset;
	}

	@Override
	public String toString() {
		return "left: " + (center.getLongitude() - getHalfHSize()) + " right: "
				+ (center.getLongitude() + getHalfHSize()) + " top: "
				+ (center.getLatitude() - getHalfVSize()) + " bottom: "
				+ (center.getLatitude() + getHalfVSize());
	}

	public IGeoPoint getCenter() {
		return center;
	}

	public double getHSize() {
		return hSize;
	}

	public double getVSize() {
		return vSize;
	}

	public double getHalfHSize() {
		return halfHSize;
	}

	public double getHalfVSize() {
		return halfVSize;
	}

	// easier to understand coordinates
	public double getTopY() {
		// Top is the smaller latitude, so getTopY() <= getBottomY(), which the intersection test
		// relies on.
		return getCenter().getLatitude() - getHalfVSize();
	}

	public double getBottomY() {
		return getCenter().getLatitude() + getHalfVSize();
	}

	public double getLeftX() {
		return getCenter().getLongitude() - getHalfHSize();
	}

	public double getRightX() {
		return getCenter().getLongitude() + getHalfHSize();
	}

	/**
	 * Inclusive bounds, so rectangles that only touch intersect. Tests whether an edge of one lies
	 * within the other on each axis, in both directions.
	 */
	public boolean intersectsQuadRect(QuadRect r) {

		// check vertical intersection
		if (r.getTopY() >= getTopY() && r.getTopY() <= getBottomY()
				|| r.getBottomY() >= getTopY()
				&& r.getBottomY() <= getBottomY()) {

			// r.getTopY()-r.getBottomY() within this
			if (r.getLeftX() >= getLeftX() && r.getLeftX() <= getRightX()
					|| r.getRightX() >= getLeftX()
					&& r.getRightX() <= getRightX()) {

				// horizontal edge of r within this
			} else if (getLeftX() >= r.getLeftX()
					&& getLeftX() <= r.getRightX()
					|| getRightX() >= r.getLeftX()
					&& getRightX() <= r.getRightX()) {

				// intersection
			} else {
				return false;
			}

		} else {
			if (getTopY() >= r.getTopY() && getTopY() <= r.getBottomY()
					|| getBottomY() >= r.getTopY()
					&& getBottomY() <= r.getBottomY()) {

				if (getLeftX() >= r.getLeftX() && getLeftX() <= r.getRightX()
						|| getRightX() >= r.getLeftX()
						&& getRightX() <= r.getRightX()) {
					// rectangle within r

				} else if (r.getLeftX() >= getLeftX()
						&& r.getLeftX() <= getRightX()
						|| r.getRightX() >= getLeftX()
						&& r.getRightX() <= getRightX()) {
					// r within this

				} else {
					return false;
				}

			} else {
				return false;
			}
		}

		return true;

	}

}
