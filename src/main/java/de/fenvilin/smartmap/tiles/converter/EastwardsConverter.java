package de.fenvilin.smartmap.tiles.converter;

import de.fenvilin.smartmap.config.SMConfiguration;
import de.fenvilin.smartmap.tiles.CoordinateConverterStrategy;

import org.osmdroid.util.GeoPoint;

/**
 * Converts a standard WGS84 coordinate to a SmartMap WGS84 coordinate pointing towards the east
 */

public class EastwardsConverter extends CoordinateConverterStrategy {


    /**
     * Turns the west-east extent into a south-north extent at half scale: x' = swlon + (nelat -
     * y), y' = swlat + (x - swlon) / 2 + offset. With swlon 0, swlat 0, nelat 1000, x 400, y 700
     * and offset 0 this gives x' 300, y' 200.
     */
    @Override
    protected GeoPoint convert(double latitude, double longitude, double offset) {
        //Convert original to meters
        double xMercatorMeter = LongitudeToMetersX(longitude);
        double yMercatorMeter = LatitudeToMetersY(latitude);

        //Distances to old (north) border
        double originalXDiff = xMercatorMeter - SMConfiguration.getMercatorBounds().swlon;
        // The bounds are subtracted from meter values, so they must be in the same Mercator
        // meters.
        double originalYDiff = SMConfiguration.getMercatorBounds().nelat - yMercatorMeter;

        //Move east/west border to old north border position (translate)
        xMercatorMeter = SMConfiguration.getMercatorBounds().swlon + originalYDiff;
        yMercatorMeter = (SMConfiguration.getMercatorBounds().swlat + originalXDiff / 2) + offset;

        //Convert back to WGS84
        double newLongitude = MetersXToLongitude(xMercatorMeter);
        double newLatitude = MetersYToLatitude(yMercatorMeter);
        return new GeoPoint(newLatitude, newLongitude);
    }

    /**
     * Exact inverse of convert only for the same offset: 300, 200 maps back to 400, 700.
     */
    @Override
    protected GeoPoint deconvert(double latitude, double longitude, double offset) {
        //Convert original to meters
        double xMercatorMeter = LongitudeToMetersX(longitude);
        double yMercatorMeter = LatitudeToMetersY(latitude);

        double finalX = ((yMercatorMeter - SMConfiguration.getMercatorBounds().swlat - offset)*2) + SMConfiguration.getMercatorBounds().swlon ;
        double finalY = SMConfiguration.getMercatorBounds().swlon + SMConfiguration.getMercatorBounds().nelat - xMercatorMeter ;

        //Convert back to WGS84
        double newLongitude = MetersXToLongitude(finalX);
        double newLatitude = MetersYToLatitude(finalY);
        return new GeoPoint(newLatitude, newLongitude);
    }
}
