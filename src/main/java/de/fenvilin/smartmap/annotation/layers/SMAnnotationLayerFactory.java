/*
 * Resolves the class name in a layer config to an annotation layer class and builds that layer by
 * reflection, handing it the shared class defaults and the application context. A single instance
 * is made by initializeInstance, and instance() returns null until then. createLayerFromConfig
 * matches five built-in names without regard to case and uses SMConfiguration's default class when
 * no name is given. Any other name is looked up inside the layer package. Every lookup or
 * construction failure is logged and rethrown as AnnotationLayerCreationFailedException, which
 * carries the layer id.
 */
package de.fenvilin.smartmap.annotation.layers;

import android.content.Context;
import android.util.Log;

import de.fenvilin.smartmap.config.ClassDefaultConfig;
import de.fenvilin.smartmap.config.LayerConfig;
import de.fenvilin.smartmap.config.SMConfiguration;
import de.fenvilin.smartmap.view.SMMapView;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.osmdroid.views.overlay.infowindow.InfoWindow;

public class SMAnnotationLayerFactory {

    /**
     * Unchecked, so callers of createLayerFromConfig need not declare it; it holds only the
     * failing layer's id, with no message or cause attached.
     */
    public static class AnnotationLayerCreationFailedException extends RuntimeException {

        private static final long serialVersionUID = -2741479429753119122L;

        /**
         * May be null when the layer config had no id.
         */
        private final String layerId;

        public AnnotationLayerCreationFailedException(final String layerId) {
            this.layerId = layerId;
        }

        public String getLayerId () {
            return this.layerId;
        }

    }

    public static final String TAG = "SM::AnnoLayerFactory";

    /**
     * Null until initializeInstance first runs.
     */
    private static SMAnnotationLayerFactory instance = null;

    private ClassDefaultConfig mDefaultsForClasses;
    private Context mContext;
    private String mAnnotationLayerPackageName;
    /**
     * Only read and written through its accessors here; createLayerFromConfig takes its fallback
     * class from SMConfiguration instead.
     */
    private Class <? extends SMLogicalAnnotationLayer> mDefaultLayerClass;

    private SMAnnotationLayerFactory(ClassDefaultConfig defaultsForClasses, Context ctx, String annoLayerPackageName) {
        this.mDefaultsForClasses = defaultsForClasses;
        // Only the application context is kept, and every created layer receives it in place of
        // the caller's context.
        this.mContext = ctx.getApplicationContext();

        // A null or empty package name falls back to the app's own package, so with package
        // "com.example.app" a class name "MyLayer" resolves to "com.example.app.MyLayer".
        if(annoLayerPackageName == null || annoLayerPackageName.equals("")) {
            mAnnotationLayerPackageName = mContext.getPackageName();
        } else {
            mAnnotationLayerPackageName = annoLayerPackageName;
        }
    }

    public static SMAnnotationLayerFactory instance() {
        return instance;
    }

    /**
     * Initializes the singleton instance of the annotation layer factory.
     *
     * The annotationLayerPackageName is the package name where the user defined annotation layer classes are located.
     * This name is used to create class names out of annotation layer name. When the annotation layer package name is
     * null or empty, it defaults to the package of the app that is using the library.
     *
     * @param defaultsForClasses Defaults for the Host Application
     * @param ctx The context of the Host Application
     * @param annotationLayerPackageName The package name where to find the user defined annotation layer classes.
     * @return
     */
    public static SMAnnotationLayerFactory initializeInstance(ClassDefaultConfig defaultsForClasses, Context ctx, String annotationLayerPackageName) {
        // Only the first call's context and package name take effect; later calls keep them and
        // replace just the class defaults.
        if(instance == null) {
            instance = new SMAnnotationLayerFactory(defaultsForClasses, ctx.getApplicationContext(), annotationLayerPackageName);
        } else {
            instance.setDefaultsForClasses(defaultsForClasses);
        }

        return instance;
    }


    private void setDefaultsForClasses(ClassDefaultConfig defaultsForClasses) {
        this.mDefaultsForClasses = defaultsForClasses;
    }

    public Class<? extends SMLogicalAnnotationLayer> getDefaultLayerClass() {
        return mDefaultLayerClass;
    }

    public void setDefaultLayerClass(Class<? extends SMLogicalAnnotationLayer> aDefaultClass) {
        this.mDefaultLayerClass = aDefaultClass;
    }

    /**
     * Creates a new annotation layer.
     *
     * @param layerConfig Configuration data for layer
     *
     * @return The newly created annotation layer.
     * @throws AnnotationLayerCreationFailedException
     */
    public SMLogicalAnnotationLayer createLayerFromConfig(SMMapView mapView, LayerConfig layerConfig, InfoWindow defaultBubble) throws AnnotationLayerCreationFailedException {

        Class<? extends SMLogicalAnnotationLayer> aClass;
        Constructor<? extends SMLogicalAnnotationLayer> constructor;
        String layerClassName = layerConfig.className;
        String layerId = layerConfig.id;
        try {
            // Built-in names match in any case, e.g. "smgeojsonannotationlayer" picks
            // SMGeoJSONAnnotationLayer, while names outside this list are looked up
            // case-sensitively by Class.forName.
            if(layerClassName==null || layerClassName.length() == 0) {
                aClass = SMConfiguration.getDefaultAnnotationClass();
            } else if (layerClassName.equalsIgnoreCase("SMPreparedAnnotationLayer")) {
                aClass = SMPreparedAnnotationLayer.class;
            } else if (layerClassName.equalsIgnoreCase("SMSearchResultsAnnotationLayer")) {
                aClass = SMSearchResultsAnnotationLayer.class;
            } else if (layerClassName.equalsIgnoreCase("SMUserDefinedAnnotationLayer")) {
                aClass = SMUserDefinedAnnotationLayer.class;
            } else if (layerClassName.equalsIgnoreCase("SMOverlayAssociatedAnnotationLayer")) {
                aClass = SMOverlayAssociatedAnnotationLayer.class;
            }  else if (layerClassName.equalsIgnoreCase("SMGeoJSONAnnotationLayer")) {
                aClass = SMGeoJSONAnnotationLayer.class;
            } else {
                //other class names are resolved relative to the configured layer package
                Log.d(TAG, "try to load: "+mAnnotationLayerPackageName + "." + layerClassName);
                // Class.forName needs the fully qualified name, so the package and class name are
                // joined with a dot.
                aClass = (Class<? extends SMLogicalAnnotationLayer>) Class.forName(mAnnotationLayerPackageName + "." + layerClassName);
            }
             // Every layer class needs a constructor with exactly these five parameter types in
             // this order; getDeclaredConstructor also returns non-public ones, which then fail in
             // newInstance with IllegalAccessException.
             constructor = aClass.getDeclaredConstructor(LayerConfig.class, ClassDefaultConfig.class, Context.class, SMMapView.class, InfoWindow.class
             );
        } catch(ClassNotFoundException cnfe) {
            Log.e(TAG, "Class name for layer could not be found", cnfe);
            throw new AnnotationLayerCreationFailedException(layerId);

        } catch (NoSuchMethodException e) {
            Log.e(TAG, "A constructor with a matching signature could not be found for class"+ layerClassName, e);
            throw new AnnotationLayerCreationFailedException(layerId);
        }

        try {
            // Arguments go in the same order as the looked-up signature; the class defaults passed
            // here are whatever the latest initializeInstance call supplied.
            SMLogicalAnnotationLayer layer = constructor.newInstance(layerConfig, mDefaultsForClasses, mContext, mapView, defaultBubble);
            return layer;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Illegal arguments for initialization constructor of Annotation layer "+ layerClassName, e);
            throw new AnnotationLayerCreationFailedException(layerId);
        } catch (InstantiationException e) {
            Log.e(TAG, "Class could not be instantiated : "+ layerClassName, e);
            throw new AnnotationLayerCreationFailedException(layerId);
        } catch (IllegalAccessException e) {
            Log.e(TAG, "Constructors of SMAnnotationLayers must be public. Class name: "+ layerClassName, e);
            throw new AnnotationLayerCreationFailedException(layerId);
        } catch (InvocationTargetException e) {
            // The layer constructor's own exception is wrapped, so its cause is unwrapped for the
            // log message, while the rethrown exception keeps only the layer id.
            Throwable cause = e.getCause();
            Log.e(TAG, "An exception occurred during instantiation of " +layerClassName + ": " + cause.getLocalizedMessage(), e);
            throw new AnnotationLayerCreationFailedException(layerId);
        }
    }

    /**
     * Has no effect; the factory holds no map view, and each layer gets its map view per
     * createLayerFromConfig call.
     */
    public void setMapView(SMMapView mView) {
    }
}
