package de.fenvilin.smartmap.tiles.converter;

import de.fenvilin.smartmap.config.SMConfiguration;
import de.fenvilin.smartmap.tiles.CoordinateConverterStrategy;

import org.osmdroid.util.GeoPoint;

/**
 * Converts a standard WGS84 coordinate to a SmartMap WGS84 coordinate pointing towards the west.
 */

public class WestwardsConverter extends CoordinateConverterStrategy {


    /**
     * Turns the area the opposite way to the eastwards converter: x' = swlon + (y - swlat), y' =
     * swlat + (nelon - x) / 2 + offset. With swlon 0, nelon 1000, swlat 0, x 400, y 700 and offset
     * 0 this gives x' 700, y' 300.
     */
    @Override
    protected GeoPoint convert(double latitude, double longitude, double offset) {
        //Convert original to meters
        double xMercatorMeter = LongitudeToMetersX(longitude);
        double yMercatorMeter = LatitudeToMetersY(latitude);

        //Distances to old (north) border
        double originalXDiff = SMConfiguration.getMercatorBounds().nelon - xMercatorMeter;
        double originalYDiff = yMercatorMeter - SMConfiguration.getMercatorBounds().swlat;

        //Move east/west border to old north border position (translate)
        xMercatorMeter = SMConfiguration.getMercatorBounds().swlon + originalYDiff;
        yMercatorMeter = (SMConfiguration.getMercatorBounds().swlat + originalXDiff / 2) + offset;

        //Convert back to WGS84
        double newLongitude = MetersXToLongitude(xMercatorMeter);
        double newLatitude = MetersYToLatitude(yMercatorMeter);
        return new GeoPoint(newLatitude, newLongitude);
    }


    /**
     * Inverse of convert for the same offset: 700, 300 maps back to 400, 700.
     */
    @Override
    protected GeoPoint deconvert(double latitude, double longitude, double offset) {
        //Convert original to meters
        double xMercatorMeter = LongitudeToMetersX(longitude);
        double yMercatorMeter = LatitudeToMetersY(latitude);

        double finalX = SMConfiguration.getMercatorBounds().nelon - ((yMercatorMeter - SMConfiguration.getMercatorBounds().swlat - offset) * 2);
        double finalY = (xMercatorMeter - SMConfiguration.getMercatorBounds().swlon) + SMConfiguration.getMercatorBounds().swlat ;

        //Convert back to WGS84
        double newLongitude = MetersXToLongitude(finalX);
        double newLatitude = MetersYToLatitude(finalY);
        return new GeoPoint(newLatitude, newLongitude);
    }
}
