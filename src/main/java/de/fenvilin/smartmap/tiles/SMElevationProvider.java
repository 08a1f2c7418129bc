package de.fenvilin.smartmap.tiles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import de.fenvilin.smartmap.config.BoundingBox;
import de.fenvilin.smartmap.config.HeightMap;
import de.fenvilin.smartmap.config.SMConfiguration;

import java.io.IOException;
import java.io.InputStream;

public class SMElevationProvider {

	private Bitmap mHeightmap;
	private double scaleFactor;

	public SMElevationProvider(Context context) {
		initializeHeightmap(context);
	}

	private void initializeHeightmap(Context context) {
		HeightMap heightmapConfig = SMConfiguration.getHeightMap();
		// Without a heightmap config, mHeightmap stays null. sampleHeightForCoordinate needs both
		// the config and a decoded bitmap.
		if (heightmapConfig != null) {
			scaleFactor = heightmapConfig.scaleFactor;
			try {
				BitmapFactory.Options opt = new BitmapFactory.Options();
				// ARGB_8888 keeps the full 8 bits of the red and green
				// channels, which encode the height.
				opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
				String fileName = heightmapConfig.fileName;
				try (InputStream in = context.getAssets().open(fileName)) {
					mHeightmap = BitmapFactory.decodeStream(in, null, opt);
				}
			} catch (IOException e) {
				e.printStackTrace();
				mHeightmap = null;
			}
		}
	}

	public double sampleHeightForCoordinate(double latitude, double longitude) {
		// Without a heightmap every point gets the reference height alone.
		if (mHeightmap == null) {
			return SMConfiguration.getReferenceHeight();
		}
		double currentMercatorX = CoordinateConverterStrategy.LongitudeToMetersX(longitude);
		double currentMercatorY = CoordinateConverterStrategy.LatitudeToMetersY(latitude);

		BoundingBox mercBounds = SMConfiguration.getHeightMap().mercBounds;

		// Normalized 0..1 position inside mercBounds, which is compared with Mercator meters.
		// Example: with a 1024-px-wide map, bx 0.25 gives px 256.
		double bx = (currentMercatorX - mercBounds.swlon) / (mercBounds.nelon - mercBounds.swlon);
		double by = (currentMercatorY - mercBounds.swlat) / (mercBounds.nelat - mercBounds.swlat);

		// invert height, sw is reference but texture is indexed from upper left
		by = 1.0 - by;

		int px = (int) (((float) mHeightmap.getWidth()) * bx);
		int py = (int) (((float) mHeightmap.getHeight()) * by);

		double result;

		// Points outside the bitmap fall back to the reference height alone.
		if (px >= 0 && px < mHeightmap.getWidth() && py >= 0 && py < mHeightmap.getHeight()) {

			// Height is encoded with red as high byte and green as low byte
			int sample = mHeightmap.getPixel(px, py);
			int red = Color.red(sample);
			int green = Color.green(sample);
			// Example: red 2, green 16 and scaleFactor 10 give (2·256+16)/10 = 52.8 above the
			// reference height.
			result = (red * 256.0 + green) / scaleFactor + SMConfiguration.getReferenceHeight();
		} else {
			result = 0;
			result += SMConfiguration.getReferenceHeight();
		}
		return result;
	}
}
