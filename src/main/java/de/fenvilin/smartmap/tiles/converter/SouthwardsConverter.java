package de.fenvilin.smartmap.tiles.converter;

import de.fenvilin.smartmap.config.SMConfiguration;
import de.fenvilin.smartmap.tiles.CoordinateConverterStrategy;

import org.osmdroid.util.GeoPoint;

/**
 * Converts a standard WGS84 coordinate to a SmartMap WGS84 coordinate pointing towards the south.
 */

public class SouthwardsConverter extends CoordinateConverterStrategy {

    /**
     * Mirrors x between swlon and nelon, and measures y down from nelat at half scale. With swlon
     * 0, nelon 1000, swlat 0, nelat 1000, x 200, y 600 and offset 0 the result is x 800, y 200.
     */
    @Override
    protected GeoPoint convert(double latitude, double longitude, double offset) {
        //Convert original to meters
        double yMercatorMeter = LatitudeToMetersY(latitude);
        double xMercatorMeter = LongitudeToMetersX(longitude);

        //Distances to old (east) border
        //Mirror x between the west and east bounds
        xMercatorMeter = SMConfiguration.getMercatorBounds().nelon - (xMercatorMeter - SMConfiguration.getMercatorBounds().swlon);

        //Split tile north-south
        double newLatitude = SMConfiguration.getMercatorBounds().swlat + ((SMConfiguration.getMercatorBounds().nelat - yMercatorMeter) / 2) + offset;
        //Convert back to WGS84
        double newLongitude = MetersXToLongitude(xMercatorMeter);

        newLatitude = MetersYToLatitude(newLatitude);
        return new GeoPoint(newLatitude, newLongitude);
    }


    /**
     * Inverse of convert for the same offset: 800, 200 maps back to 200, 600. The mirror is its
     * own inverse.
     */
    @Override
    protected GeoPoint deconvert(double latitude, double longitude, double offset) {
        //Convert original to meters
        double yMercatorMeter = LatitudeToMetersY(latitude);
        double xMercatorMeter = LongitudeToMetersX(longitude);

        //Distances to old (east) border
        //Mirror x between the west and east bounds
        xMercatorMeter = SMConfiguration.getMercatorBounds().nelon - xMercatorMeter + SMConfiguration.getMercatorBounds().swlon;

        //Split tile north-south
        double newLatitude = SMConfiguration.getMercatorBounds().nelat - ((yMercatorMeter - SMConfiguration.getMercatorBounds().swlat - offset) * 2);
        //Convert back to WGS84
        double newLongitude = MetersXToLongitude(xMercatorMeter);

        newLatitude = MetersYToLatitude(newLatitude);
        return new GeoPoint(newLatitude, newLongitude);
    }
}
