/*
 * Converts planar coordinates from the reference system named epsg:3068 into WGS84
 * latitude/longitude through a proj4j transform built once in a lazily created shared instance.
 * The public static methods take latitude-first input and pass it on as x = easting, y = northing.
 */
package de.fenvilin.smartmap.utils;

import org.osgeo.proj4j.CRSFactory;
import org.osgeo.proj4j.CoordinateReferenceSystem;
import org.osgeo.proj4j.CoordinateTransform;
import org.osgeo.proj4j.CoordinateTransformFactory;
import org.osgeo.proj4j.ProjCoordinate;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;

/**
 * Utility class for map projection.
 *
 */
public final class ProjectionUtils {
    private CoordinateTransform mTransformer;
    private static ProjectionUtils mInstance;

    private ProjectionUtils() {
        CoordinateReferenceSystem refSys = new CRSFactory()
                .createFromName("epsg:3068");
        CoordinateReferenceSystem wgs84 = new CRSFactory()
                .createFromName("epsg:4326");
        mTransformer = new CoordinateTransformFactory().createTransform(refSys,
                wgs84);
    }

    /**
     * proj4j puts the geographic result's longitude in x and latitude in y, while GeoPoint takes
     * latitude first.
     */
    private IGeoPoint transformSoldnerToWGS84(double x, double y) {
        ProjCoordinate target = new ProjCoordinate();
        mTransformer.transform(new ProjCoordinate(x, y), target);
        return new GeoPoint(target.y, target.x);
    }

    /**
     * The instance, and with it the transform, is made on the first conversion and reused
     * afterwards.
     */
    private static ProjectionUtils getInstance() {
        if (mInstance == null) {
            mInstance = new ProjectionUtils();
        }
        return mInstance;
    }

    public static IGeoPoint convertSoldnerToWGS84(double latitude,
                                                  double longitude) {
        // The northing (latitude) is the projected y value and the easting (longitude) is x.
        return getInstance().transformSoldnerToWGS84(longitude, latitude);
    }

    public static IGeoPoint convertSoldnerToWGS84(IGeoPoint point) {
        return convertSoldnerToWGS84(point.getLatitude(), point.getLongitude());
    }

}
