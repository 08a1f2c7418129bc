package de.fenvilin.smartmap.registry;

import de.fenvilin.smartmap.view.decorator.IMapViewDecorator;
import de.fenvilin.smartmap.view.decorator.RotationWidget;

/**
 * This is a sample implementation of how to create a Flavor Registry.
 *
 */
public class CustomRegistry extends FlavorRegistry{

    /**
     * Extend the getMapViewDecorator method and return your own class of a {@link IMapViewDecorator}
     *
     * @return Your subclass implementation of {@link IMapViewDecorator}
     * @see IMapViewDecorator
     */
    @Override
    public Class<? extends IMapViewDecorator> getMapViewDecorator() {
        // FlavorFactory loads this class by its fully qualified name, so moving or renaming it
        // makes every decorator lookup fail.
        return RotationWidget.class;
    }
}
