package de.fenvilin.smartmap.registry;

import de.fenvilin.smartmap.view.decorator.DefaultMapViewDecoration;
import de.fenvilin.smartmap.view.decorator.IMapViewDecorator;

/**
 * Registry class used to override functionality in derived class if you create
 * your own registry.
 *
 */
public abstract class FlavorRegistry {

    /**
     * @return The class to be instantiated, if not overridden in derived class.
     * Returns {@link DefaultMapViewDecoration}.class
     */
    public Class<? extends IMapViewDecorator> getMapViewDecorator() {
        // Default for registries that don't override. Any class returned here needs a public
        // no-arg constructor for FlavorFactory.
        return DefaultMapViewDecoration.class;
    }
}
