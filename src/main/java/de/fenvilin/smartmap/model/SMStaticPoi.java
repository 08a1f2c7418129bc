/*
 * A point of interest filled in through setters rather than JSON. It has its own phone and address
 * text, plus a description field that replaces the base one. getOverlayItem builds a fresh
 * Annotation on every call, showing the description, or else the address, as the snippet and the
 * phone as the sub-description.
 */
package de.fenvilin.smartmap.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import de.fenvilin.smartmap.clustering.view.ClusterableAnnotation;
import de.fenvilin.smartmap.view.Annotation;

import org.osmdroid.views.MapView;

public class SMStaticPoi extends SMPoi {

	private String phone;
	private String address;
	private String description;

	@Override
	public ClusterableAnnotation getOverlayItem(Context ctx, MapView mapView) {
		Annotation annotation = new Annotation(mapView, this, getName(),
				getDescription());
		
		Drawable mapIcon = getMapIcon();
		// Falls back to the layer icon, so the layer must be set when the item has no icon of its
		// own.
		if (mapIcon == null) {
			mapIcon = getAnnotationLayer().getMapIcon();
		}
		annotation.setMarkerAndDensity(
				mapIcon,
				ctx.getResources());
		if (getDescription() == null) {
			annotation.setSnippet(getAddress());
		} else {
			annotation.setSnippet(getDescription());
		}
		annotation.setSubDescription(getPhone());
		annotation.setRelatedObject(this);

		return annotation;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	@Override
	public boolean hasFurtherDetails() {
		// A non-empty website counts as further details; otherwise the base flag decides, which is
		// false unless it was set.
		if (getWebSiteUrl() != null && getWebSiteUrl().length() != 0) {
			return true;
		} else {
			return super.hasFurtherDetails();
		}
	}

}
