package hpi.de.android.annotation;

import android.content.Context;

import de.fenvilin.smartmap.annotation.SMAnnotationLayerManager;
import de.fenvilin.smartmap.config.AnnotationConfig;
import de.fenvilin.smartmap.view.SMMapView;

/**
 * Manages all annotation layers for BLC
 */
public class BLCAnnotationLayerManager extends SMAnnotationLayerManager {

  public BLCAnnotationLayerManager(AnnotationConfig annoConfig, Context ctx, SMMapView mapView) {
    super(annoConfig, ctx, mapView);
  }

  /**
   * Defines the package name where all the layer classes are defined
   *
   * @return correct package name
   */
  @Override
  public String getLayerPackageName() {
    // Layer classes are resolved inside this package. Moving or renaming that package requires
    // changing this string.
    return "hpi.de.android.annotation.layers";
  }
}
