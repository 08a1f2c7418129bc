package de.fenvilin.smartmap.registry;

import de.fenvilin.smartmap.view.SMMapView;
import de.fenvilin.smartmap.view.decorator.IMapViewDecorator;

import java.lang.reflect.Constructor;

/**
 * This class instantiates objects to manipulate the overall behaviour of the
 * library.
 *
 */
public class FlavorFactory {

    FlavorRegistry registry;

    /**
     * Instantiating the registry needs an accessible no-arg constructor. Any failure to find or
     * create it is rethrown as a RuntimeException.
     */
    private FlavorFactory() {
        try {
            Class<?> registryClass = Class
                    .forName("de.fenvilin.smartmap.registry.CustomRegistry");
            registry = (FlavorRegistry) registryClass.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Make sure CustomRegistry is provided", e);
        }
    }

    /**
     * Get the singleton instance of the FlavorFactory
     *
     * @return Singleton instance of {@link FlavorFactory}
     */
    public static FlavorFactory getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Create Map View Decorator
     * (Default: DefaultMapViewDecoration, unless overridden in {@link CustomRegistry})
     *
     * @param mapView A {@link SMMapView} instance
     *
     * @return Instance of {@link IMapViewDecorator}, which is defined in
     * {@link CustomRegistry}.
     */
    public static IMapViewDecorator createMapViewDecorator(SMMapView mapView) {
        try {
            // getConstructor() finds only public no-arg constructors. The map view is set after
            // construction, so the decorator's constructor cannot use it.
            Constructor<?> ctr = FlavorFactory.getInstance().registry.getMapViewDecorator().getConstructor();
            IMapViewDecorator decorator = (IMapViewDecorator) ctr.newInstance();
            decorator.setMapView(mapView);
            return decorator;
        } catch (Exception e) {
            throw new RuntimeException("Make sure CustomRegistry is provided", e);
        }
    }

    /**
     * INSTANCE is built on the first getInstance() call, and JVM class initialization makes that
     * thread-safe. If the constructor throws, the holder class fails to initialize and later calls
     * also fail.
     */
    private static class SingletonHolder {
        private static final FlavorFactory INSTANCE = new FlavorFactory();
    }
}
