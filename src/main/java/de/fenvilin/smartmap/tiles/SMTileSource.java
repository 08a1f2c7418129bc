package de.fenvilin.smartmap.tiles;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

public class SMTileSource extends OnlineTileSourceBase {

	private static final String TAG = "SMTileSource";
	/**
	 * A remote tile server might not map the tile you define to zero of your
	 * local tile number system. Specify here which tile you have chosen.
	 */
	private int mRootTileX;
	/**
	 * A remote tile server might not map the tile you define to zero of your
	 * local tile number system. Specify here which tile you have chosen.
	 */
	private int mRootTileY;
	/**
	 * A remote tile server might not map the zoom level you define to zero for
	 * the root tile you defined. Specify here which tile you have chosen.
	 */
	private int mRootTileZoom;
	/**
	 * Attribution to show for the tile source
	 */
	private String mAttribution;

	/**
	 * The TMS Source has a root tile number which is not reflecting zero, but
	 * differs. You have to provide the mapping between number scheme of the
	 * library and your actual number scheme.
	 * 
	 * @param name
	 * @param aZoomMinLevel
	 * @param aZoomMaxLevel
	 * @param aTileSizePixels
	 * @param aImageFilenameEnding
	 * @param aBaseUrl
	 * @param rootTileX
	 *            horizontal number of the left top tile of all your tiles. This
	 *            Tile will have the number 0/0 in the remote server.
	 * @param rootTileY
	 *            vertical number of the left top tile of all your tiles. This
	 *            Tile will have the number 0/0 in the remote server.
	 * @param rootTileZoom
	 *            the zoom level of the left top tile.
	 * @param attribution The attribution to show in the status bar
	 */
	public SMTileSource(final String name, final int aZoomMinLevel, final int aZoomMaxLevel,
			final int aTileSizePixels, final String aImageFilenameEnding, final String aBaseUrl,
			final int rootTileX, final int rootTileY, final int rootTileZoom, String attribution) {
		super(name, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding,
				new String[] { aBaseUrl });

		mRootTileX = rootTileX;
		mRootTileY = rootTileY;
		mRootTileZoom = rootTileZoom;
		mAttribution = attribution;
	}
	
    /**
     * Get the attribution
     * @return The attribution to be displayed in the status bar
     */
    public String getAttribution() {
		return mAttribution;
	}
    
    /**
     * Set the attribution
     * @param attribution Sets the attribution to be shown in status bar
     */
	public void setAttribution(String attribution) {
		this.mAttribution = attribution;
	}

	@Override
	public String getTileURLString(MapTile tile) {
		// 2^zoom tiles per axis, for example 16 at zoom 4.
		int totalTilesInLevel = (int) Math.ceil(Math.pow(2.0, tile.getZoomLevel()));
		int mapZoomProjectionCurrentTile = tile.getZoomLevel();

		// zoom level offsets between current mapviews zoom level and
		// the zoom level of the root tile
		int zoomOffset = mapZoomProjectionCurrentTile - mRootTileZoom;

		// Example: root (x 8, y 5, zoom 4) and tile zoom 6, x 35, y 40. TMS y is 64−40−1 = 23, and
		// zoomOffset is 2.
		int finalX = tile.getX();

		// TMS numbers the y tiles from the bottom, the library from the top
		int conventionalTMSCurrentYTile = totalTilesInLevel - tile.getY() - 1;

		// Number of tiles the root tile spans per axis at the current zoom level
		int twoPowZoomOffset = (int) Math.ceil(Math.pow(2.0, zoomOffset));

		// y tile number of your actual tile system's root tile would be
		// in the examined zoom level given as
		int rootTileNumberInCurrentZoomLevelY = mRootTileY * twoPowZoomOffset;
		// x-tile number of your actual tile system's root tile would be
		// in the examined zoom level given as
		int rootTileNumberInCurrentZoomLevelX = mRootTileX * twoPowZoomOffset;

		// Shift the tile numbers so that the root tile becomes 0/0
		int normalizedX = finalX;
		// Continuing the example: the root becomes x 32, y 20 at zoom 6, so the normalized tile is
		// 3/3.
		normalizedX -= rootTileNumberInCurrentZoomLevelX;
		int normalizedY = conventionalTMSCurrentYTile;
		normalizedY -= rootTileNumberInCurrentZoomLevelY;

		// The path uses zoomOffset instead of the absolute zoom, so the root zoom is level 0 on
		// the server. The example yields base/2/3/3 plus the ending.
		String tileUrl = ((this.getBaseUrl() + "/" + zoomOffset + "/" + normalizedX + "/" + normalizedY + mImageFilenameEnding));

		return tileUrl;
	}
}
