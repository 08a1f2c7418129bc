/*
 * Polyline overlay that checks the shared SMProjection orientation before the base class
 * precomputes screen points. If the orientation differs from the last one seen, it stores the new
 * one and sets the same points again.
 */
package de.fenvilin.smartmap.view.overlay;

import de.fenvilin.smartmap.tiles.SMOrientation;

import org.osmdroid.views.Projection;
import org.osmdroid.views.SMProjection;

public class Polyline extends org.osmdroid.views.overlay.Polyline {

	private SMOrientation prevOrientation = SMProjection.getOrientation();

	public Polyline() {
		super();
	}

	@Override
	protected void precomputePoints(Projection pj) {
		if (prevOrientation != SMProjection.getOrientation()) {
			prevOrientation = SMProjection.getOrientation();
			this.setPoints(this.getPoints());
		}
		super.precomputePoints(pj);
	}

}
