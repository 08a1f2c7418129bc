/*
 * Single callback with no arguments; receivers fetch any changed data themselves.
 */
package de.fenvilin.smartmap.view.listener;

public interface TinyListDataChangeListener {

	public void onChanged();

}
