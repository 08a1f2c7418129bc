package de.fenvilin.smartmap.tiles.converter;

import de.fenvilin.smartmap.config.SMConfiguration;
import de.fenvilin.smartmap.tiles.CoordinateConverterStrategy;

import org.osmdroid.util.GeoPoint;

/**
 * Converts a standard WGS84 coordinate to a SmartMap WGS84 coordinate, pointing northwards.
 */
public class NorthwardsConverter extends CoordinateConverterStrategy {


    /**
     * Only latitude changes. The Mercator distance above swlat is halved and then offset is added.
     * With swlat 1000, y 1600 and offset 50 the result is 1350.
     */
    @Override
    protected GeoPoint convert(double latitude, double longitude, double offset) {
        //Split between north and south
        double yMercatorMeter = LatitudeToMetersY(latitude);
        double yMercatorMin = SMConfiguration.getMercatorBounds().swlat;

        double newLatitude = (((yMercatorMeter - yMercatorMin) / 2) + yMercatorMin  + offset);
        //Convert back to WGS84
        newLatitude = MetersYToLatitude(newLatitude);
        return new GeoPoint(newLatitude, longitude);
    }

    /**
     * Inverse of convert, so offset must match: (1350 - 1000 - 50) * 2 + 1000 gives 1600.
     */
    @Override
    protected GeoPoint deconvert(double latitude, double longitude, double offset) {
        //Split between north and south
        double yMercatorMeter = LatitudeToMetersY(latitude);
        double yMercatorMin = SMConfiguration.getMercatorBounds().swlat;


        double newLatitude = ((yMercatorMeter - yMercatorMin - offset) * 2) + yMercatorMin ;
        //Convert back to WGS84
        newLatitude = MetersYToLatitude(newLatitude);
        return new GeoPoint(newLatitude, longitude);
    }
}
