/*
 * The default set of decorations: location and compass overlays, then map zoom and scroll kept in
 * the saved-instance Bundle.
 */
package de.fenvilin.smartmap.view.decorator;

public class DefaultConfigurationComposition extends MapViewDecoratorComposition
{
    public DefaultConfigurationComposition()
    {
        super(new DefaultMapViewDecoration(), new LocationPersistence(LocationPersistence.PersistenceType.InstanceState));
    }
}
