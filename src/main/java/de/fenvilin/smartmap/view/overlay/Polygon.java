package de.fenvilin.smartmap.view.overlay;

import android.content.Context;
import android.graphics.Canvas;

import de.fenvilin.smartmap.tiles.SMOrientation;

import org.osmdroid.views.MapView;
import org.osmdroid.views.SMProjection;

public class Polygon extends org.osmdroid.views.overlay.Polygon {

	/**
	 * Remembers the orientation the points were last set for.
	 */
	SMOrientation prevOrientation = SMProjection.getOrientation();

	public Polygon(Context ctx) {
		super(ctx);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Setting the same points and holes again makes the base class rebuild their point data
		// for the new orientation.
		if (prevOrientation != SMProjection.getOrientation()) {
			prevOrientation = SMProjection.getOrientation();
			this.setPoints(this.getPoints());
			this.setHoles(this.getHoles());
		}
		super.draw(canvas, mapView, shadow);
	}

}
