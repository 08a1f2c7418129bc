/*
 * Single callback with no arguments; receivers read any changed state themselves.
 */
package de.fenvilin.smartmap.view.listener;

public interface SMOrientationListener {

	public void onOrientationChanged();

}
