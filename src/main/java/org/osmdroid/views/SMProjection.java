package org.osmdroid.views;

import android.content.Context;
import android.graphics.Point;

import de.fenvilin.smartmap.tiles.CoordinateConverterStrategy;
import de.fenvilin.smartmap.tiles.SMOrientation;

import microsoft.mappoint.TileSystem;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;

/**
 * This class represents a projection that translates between the original world coordinates
 * and the custom world coordinates of the active orientation.
 */
public class SMProjection extends Projection {

    /**
     * Shared by every SMProjection instance and every static converter, so one change affects all
     * maps at once. It starts as NORTHWARDS.
     */
    private static SMOrientation activeOrientation = SMOrientation.NORTHWARDS;

    private Context mContext;

    public SMProjection(final MapView mapView) {
        super(mapView);
        // The application context is kept, so the projection does not hold on to the view's
        // Activity.
        mContext = mapView.getContext().getApplicationContext();
    }

    /* OSMPROJECTION STARTS HERE */

    @Override
    public IGeoPoint fromPixels(final int x, final int y, final GeoPoint reuse) {
        // The base projection works in custom coordinates, so its result is converted back, and
        // callers always see original coordinates.
        return convertToOriginal(mContext, super.fromPixels(x, y, reuse));
    }

    @Override
    public Point toPixels(final IGeoPoint in, final Point reuse) {
        // This is the opposite direction: the caller's original point is moved into custom
        // coordinates before the base maps it to pixels.
        return super.toPixels(convertToCustom(mContext, in), reuse);
    }

    @Override
    public Point toProjectedPixels(final GeoPoint geoPoint, final Point reuse) {
        // The cast relies on the IGeoPoint overload returning the GeoPoint from the double
        // overload. A null geoPoint reaches super as null.
        return super.toProjectedPixels((GeoPoint) convertToCustom(mContext, geoPoint), reuse);
    }

    @Override
    public Point toMercatorPixels(final int x, final int y, final Point reuse) {
        // Mercator pixels are passed through unchanged; no orientation is applied here.
        return super.toMercatorPixels(x, y, reuse);
    }

    @Override
    public BoundingBox getBoundingBox() {
        BoundingBox boundingBox = super.getBoundingBox();
        // For sideways orientations both edge pairs are swapped. For example N 10, E 20, S 0, W 5
        // becomes N 0, E 5, S 10, W 20. The box is not converted to original coordinates.
        if(getOrientation() == SMOrientation.EASTWARDS || getOrientation() == SMOrientation.WESTWARDS) {
            boundingBox = new BoundingBox(boundingBox.getLatSouth(), boundingBox.getLonWest(), boundingBox.getLatNorth(), boundingBox.getLonEast());
        }
        return boundingBox;
    }

    @Override
    public Point toProjectedPixels(int latituteE6, int longitudeE6, Point reuse) {
        // E6 values are scaled to degrees before conversion, so 52500000 becomes 52.5.
        IGeoPoint customGeoPoint = convertToCustom(mContext, new GeoPoint(latituteE6 * 1E-6, longitudeE6 * 1E-6));
        return super.toProjectedPixels(customGeoPoint.getLatitude(), customGeoPoint.getLongitude(), reuse);
    }

    @Override
    public Point toProjectedPixels(double latitute, double longitude, Point reuse) {
        IGeoPoint customGeoPoint = convertToCustom(mContext, new GeoPoint(latitute, longitude));
        return super.toProjectedPixels(customGeoPoint.getLatitude(), customGeoPoint.getLongitude(), reuse);
    }

    @Override
    public IGeoPoint getNorthEast() {
        // The corner comes from the base projection in custom coordinates and is returned in
        // original coordinates.
        return convertToOriginal(mContext, super.getNorthEast());
    }
    @Override
    public IGeoPoint getSouthWest() {
        return convertToOriginal(mContext, super.getSouthWest());
    }

    /* CUSTOMIZABLE ORIENTATION LOGIC STARTS HERE */

    /**
     * Sets the global orientation of the SMMapView. The orientation defines the coordinate
     * system that is switched to. See {@link de.fenvilin.smartmap.tiles.SMOrientation} for
     * details on all available orientations.
     * @param orientation The new orientation
     */
    public static void setOrientation(SMOrientation orientation) {
        // This takes effect on the next projection or conversion call; nothing is redrawn here.
        activeOrientation = orientation;
    }

    /**
     * Gets the global orientation of the SMMapView.
     * @return The orientation that is currently active.
     */
    public static SMOrientation getOrientation() {
        return activeOrientation;
    }

    /** METHODS NEWLY ASSIGNED FOR CONVERSION:
     ************************************************************************/

    /**
     * Given a location in the original world map coordinates, translate into the custom world coordinates
     * with the active orientation.
     * @param latitude The latitude to convert
     * @param longitude The longitude to convert
     * @return The translated coordinates
     */
    public static GeoPoint convertToCustom(Context context, double latitude, double longitude) {
        return CoordinateConverterStrategy.convert(context, activeOrientation, latitude, longitude);
    }

    /**
     * Given a location in the original world map coordinates, translate into the custom world coordinates
     * with the supplied orientation.
     * @param latitude The latitude to convert
     * @param longitude The longitude to convert
     * @param orientation The Orientation to use for the conversion
     * @return The translated coordinates
     */
    public static GeoPoint convertToCustom(Context context, double latitude, double longitude, SMOrientation orientation) {
        return CoordinateConverterStrategy.convert(context, orientation, latitude, longitude);
    }

    /**
     * Will convert the IGeoPoint that was supplied from original world coordinates to custom world coordinates
     * and return them as IGeoPoint. If the supplied IGeoPoint is null, null will be returned.
     * @param location The location to convert
     * @return The translated coordinates as IGeoPoint
     */
    public static IGeoPoint convertToCustom(Context context, IGeoPoint location) {
        // A null location gives null; otherwise the active orientation is used.
        return location != null ? convertToCustom(context, location.getLatitude(), location.getLongitude()) : null;
    }

    /**
     * Given a location in the custom world coordinates, translate into the original world map coordinates
     * with the active orientation.
     * @param latitude The latitude to convert back.
     * @param longitude The longitude to convert back.
     * @return The reverse translated coordinates as GeoPoint
     */
    public static GeoPoint convertToOriginal(Context context, double latitude, double longitude) {
        return CoordinateConverterStrategy.deconvert(context, activeOrientation, latitude, longitude);
    }

    /**
     * Given a location in the custom world coordinates, translate into the original world map coordinates.
     * @param latitude The latitude to convert back.
     * @param longitude The longitude to convert back.
     * @param orientation The Orientation to use for the conversion
     * @return The reverse translated coordinates as GeoPoint
     */
    public static GeoPoint convertToOriginal(Context context, double latitude, double longitude, SMOrientation orientation) {
        return CoordinateConverterStrategy.deconvert(context, orientation, latitude, longitude);
    }

    /**
     * Will convert the IGeoPoint that was supplied from custom world coordinates to original world coordinates
     * and return them as GeoPoint. If the supplied IGeoPoint is null, null will be returned.
     * @param location The location to convert
     * @return The translated coordinates as GeoPoint
     */
    public static GeoPoint convertToOriginal(Context context, IGeoPoint location) {
        return location != null ? convertToOriginal(context, location.getLatitude(), location.getLongitude()) : null;
    }

    /**
     * Given a location in the original world map coordinates, translate into the custom world
     * coordinates following the supplied orientation. If the location is null, null will be returned.
     * @param location The location to convert.
     * @param orientation The Orientation to use for the conversion
     * @return The translated coordinates as GeoPoint
     */
    public static GeoPoint convertToCustom(Context context, IGeoPoint location, SMOrientation orientation) {
        return location != null ? convertToCustom(context, location.getLatitude(), location.getLongitude(), orientation) : null;
    }

    /**
     * Given a location in the custom world coordinates, translate into the original world map
     * coordinates following the supplied orientation. If the location is null, null will be returned.
     * @param location The location to convert back.
     * @param orientation The Orientation to use for the conversion
     * @return The reverse translated coordinates as GeoPoint
     */
    public static GeoPoint convertToOriginal(Context context, IGeoPoint location, SMOrientation orientation) {
        return location != null ? convertToOriginal(context, location.getLatitude(), location.getLongitude(), orientation) : null;
    }

    /**
     * Converts the supplied boundingBox from original world coordinates to custom world coordinates
     * and returns it.
     * @param boundingBox The bounding box to convert
     * @return The translated bounding box
     */
    public static BoundingBox convertToCustom(Context context, BoundingBox boundingBox) {
        double north = boundingBox.getLatNorth();
        double east  = boundingBox.getLonEast();
        double south = boundingBox.getLatSouth();
        double west  = boundingBox.getLonWest();

        // Only the north-east and south-west corners are converted. The converted NE supplies
        // north/east and SW supplies south/west as they come, with no reordering.
        IGeoPoint northEast = convertToCustom(context, new GeoPoint(north, east));
        IGeoPoint southWest = convertToCustom(context, new GeoPoint(south, west));

        return new BoundingBox(northEast.getLatitude(),northEast.getLongitude(), southWest.getLatitude(),southWest.getLongitude());
    }

    /**
     * Converts the supplied boundingBox from custom world coordinates to original world coordinates
     * and returns it.
     * @param boundingBox The bounding box to convert
     * @return The translated bounding box
     */
    public static BoundingBox convertToOriginal(Context context, BoundingBox boundingBox) {
        double north = boundingBox.getLatNorth();
        double east  = boundingBox.getLonEast();
        double south = boundingBox.getLatSouth();
        double west  = boundingBox.getLonWest();

        // These are the same two corners as convertToCustom(Context, BoundingBox), undone with the
        // active orientation. The result is also not reordered.
        IGeoPoint northEast = convertToOriginal(context, new GeoPoint(north, east));
        IGeoPoint southWest = convertToOriginal(context, new GeoPoint(south, west));

        return new BoundingBox(northEast.getLatitude(),northEast.getLongitude(), southWest.getLatitude(),southWest.getLongitude());
    }

    /** METHODS TAKEN OVER FROM TILESYSTEM:
     ************************************************************************/

    /**
     * Converts a latitude/longitude pair to pixel XY at the given level of detail, after translating
     * it into custom world coordinates.
     * @param latitude Latitude in original world coordinates
     * @param longitude Longitude in original world coordinates
     * @param levelOfDetail Level of detail
     * @param reuse Point to reuse, may be null
     * @return The pixel coordinates
     */
    public static Point LatLongToPixelXY(Context context, double latitude, double longitude, int levelOfDetail, Point reuse) {
        // Conversion happens before TileSystem, so the pixels lie in the world of the active
        // orientation.
        IGeoPoint customCoord = convertToCustom(context, latitude, longitude);
        return TileSystem.LatLongToPixelXY(customCoord.getLatitude(), customCoord.getLongitude(), levelOfDetail, reuse);
    }

    /**
     * Converts the pixel x-y coordinates into latitude/longitude and translates the result back into
     * original world coordinates.
     * @param pixelX    XY pixel coordinates from upper left
     * @param pixelY    XY pixel coordinates from upper left
     * @param levelOfDetail Level of detail
     * @param reuse GeoPoint to reuse, may be null
     * @return Lat and Lon in decimal degrees as GeoPoint
     */
    public static GeoPoint PixelXYToLatLong(Context context, int pixelX, int pixelY, int levelOfDetail, GeoPoint reuse) {
        GeoPoint point;
        // A null reuse gets a fresh point, so callers always receive a non-null result.
        if(reuse == null) {
            point = new GeoPoint(0.0, 0.0);
        } else {
            point = reuse;
        }

        // TileSystem gets the caller's reuse, possibly null, and yields custom coordinates. The
        // converted values are copied into point, so a supplied reuse ends up holding original
        // coordinates, altitude included.
        GeoPoint customCoord = TileSystem.PixelXYToLatLong(pixelX, pixelY, levelOfDetail,reuse);
        customCoord = convertToOriginal(context, customCoord);
        point.setLatitude(customCoord.getLatitude());
        point.setLongitude(customCoord.getLongitude());
        point.setAltitude(customCoord.getAltitude());
        return point;
    }

}
