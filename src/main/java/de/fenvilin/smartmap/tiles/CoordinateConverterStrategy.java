/*
 * Converts a latitude/longitude into the shifted map coordinate used for an oblique view, and back
 * again, for each of the four map orientations. The static convert and deconvert pick a subclass
 * converter by orientation. The instance methods then turn terrain height into a ground offset and
 * pass it to the subclass's abstract three-argument methods. The converter map and the elevation
 * provider are static and are created on first use. The Mercator helpers give spherical metres and
 * are also used by the elevation provider.
 */
package de.fenvilin.smartmap.tiles;

import android.content.Context;

import de.fenvilin.smartmap.config.SMConfiguration;
import de.fenvilin.smartmap.tiles.converter.EastwardsConverter;
import de.fenvilin.smartmap.tiles.converter.NorthwardsConverter;
import de.fenvilin.smartmap.tiles.converter.SouthwardsConverter;
import de.fenvilin.smartmap.tiles.converter.WestwardsConverter;

import java.util.HashMap;

import org.osmdroid.util.GeoPoint;

public abstract class CoordinateConverterStrategy {
    /**
     * Radius in metres that all Mercator helpers scale by, so longitude 180 maps to x = pi *
     * 6378137 ≈ 20037508 m.
     */
    protected static final double EARTH_RADIUS = 6378137.0;
    /**
     * Stretch factor to be applied to the
     * pseudo mercator to use it for viewing/mapping
     * other than northwards.
     */
    protected static final double STRETCH_FACTOR = 2.0;
    /**
     * Holds one entry for every SMOrientation value, so any non-null orientation finds a converter
     * once InitConverters has run.
     */
    private static HashMap<SMOrientation, CoordinateConverterStrategy> Converters;

    private static SMElevationProvider ElevationProvider;

    private static void InitConverters()
    {
        Converters = new HashMap<SMOrientation, CoordinateConverterStrategy>();
        Converters.put(SMOrientation.NORTHWARDS, new NorthwardsConverter());
        Converters.put(SMOrientation.SOUTHWARDS, new SouthwardsConverter());
        Converters.put(SMOrientation.WESTWARDS, new WestwardsConverter());
        Converters.put(SMOrientation.EASTWARDS, new EastwardsConverter());
    }

    /**
     * Builds the converters on the first call, so callers need no setup step before converting.
     */
    public static GeoPoint convert(Context context, SMOrientation orientationState, double latitude, double longitude)
    {
        if(Converters == null)
        {
            InitConverters();
        }

        return Converters.get(orientationState).convert(context, latitude, longitude);
    }

    public static GeoPoint deconvert(Context context, SMOrientation orientationState, double latitude, double longitude)
    {
        if(Converters == null)
        {
            InitConverters();
        }

        return Converters.get(orientationState).deconvert(context, latitude, longitude);
    }

    protected GeoPoint convert(Context context, double latitude, double longitude) {
        double offset = calculateOffset(context, latitude, longitude);
        return convert(latitude, longitude, offset);
    }

    /**
     * Samples the height at the coordinates it is given, which for deconvert are the already
     * converted ones.
     */
    protected GeoPoint deconvert(Context context, double latitude, double longitude)
    {
        double offset = calculateOffset(context, latitude, longitude);
        return deconvert(latitude, longitude, offset);
    }

    /**
     * Height becomes a horizontal shift of height / tan(30°) * cos(latitude); for example, 100 m
     * at latitude 60 gives 100 / 0.577 * 0.5 ≈ 86.6 m.
     */
    private double calculateOffset(Context context, double latitude, double longitude)
    {
        // Oblique view angle of 30 degrees, in radians
        double obliqueDegreesRadian = 0.5235987755982988;
        // we need to multiply by cos(|latitude|) to preserve scale relative to sphere
        double offset = getHeightForCoordinate(context, latitude, longitude) / Math.tan(obliqueDegreesRadian) * Math.cos(Math.PI*latitude/180);
        return offset;
    }

    private double getHeightForCoordinate(Context context, double latitude, double longitude)
    {
        double result;

        if(SMConfiguration.getUseHeightmap())
        {
            if(ElevationProvider == null)
            {
                // Built with the context of the first call that needs it and reused for all later
                // calls, whatever context they pass.
                ElevationProvider = new SMElevationProvider(context);
            }

            result = ElevationProvider.sampleHeightForCoordinate(latitude, longitude);
        }else
        {
            // With the heightmap off, every point gets the same reference height, so the offset
            // then changes only with latitude.
            result = SMConfiguration.getReferenceHeight();
        }

        return result;
    }

    protected abstract GeoPoint convert(double latitude, double longitude, double offset);
    protected abstract GeoPoint deconvert(double latitude, double longitude, double offset);

    public static double LatitudeToMetersY(double latitude)
    {
        // Spherical Mercator northing: latitude 0 gives ln(tan(pi/4)) = 0, and the value grows
        // without bound toward the poles.
        return EARTH_RADIUS*Math.log(Math.tan(Math.PI/4+0.5*Math.toRadians(latitude)));
    }

    /**
     * Inverse of LatitudeToMetersY: atan(sinh(y/R)) turns y = 0 back into latitude 0.
     */
    public static double MetersYToLatitude(double y){
        return Math.toDegrees((Math.atan(Math.sinh(y/EARTH_RADIUS))));
    }

    public static double LongitudeToMetersX(double longitude)
    {
        return EARTH_RADIUS*Math.toRadians(longitude);
    }

    public static double MetersXToLongitude(double x)
    {
        return Math.toDegrees(x/EARTH_RADIUS);

    }
}
