package de.fenvilin.smartmap.tiles;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.SMProjection;

public class SMBoundedTileSource extends SMTileSource{

	private static final String TAG = "SMBoundedTileSource";
	IGeoPoint mBoundingBoxSW;
	IGeoPoint mBoundingBoxNE;
	Context mContext;
	/**
	 * 
	 * @param context
	 * @param name
	 * @param aZoomMinLevel
	 * @param aZoomMaxLevel
	 * @param aTileSizePixels
	 * @param aImageFilenameEnding
	 * @param aBaseUrl
	 * @param rootTileX horizontal number of the left top tile of all your tiles. This Tile will have the number 0/0 in the remote server.
	 * @param rootTileY vertical number of the left top tile of all your tiles. This Tile will have the number 0/0 in the remote server.
	 * @param rootTileZoom the zoom level of the left top tile.
	 * @param topRight a GeoPoint describing the right top corner of a bounding box
	 * @param bottomLeft a GeoPoint describing the left bottom corner of a bounding box
	 * @param attribution The attribution to show in the status bar
	 */
	public SMBoundedTileSource(Context context, final String name,
			final int aZoomMinLevel, final int aZoomMaxLevel,
			final int aTileSizePixels, final String aImageFilenameEnding,
			final String aBaseUrl, final int rootTileX, final int rootTileY, final int rootTileZoom, IGeoPoint topRight, IGeoPoint bottomLeft, String attribution) {
		super(name, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels,
				aImageFilenameEnding, aBaseUrl, rootTileX, rootTileY,
				rootTileZoom, attribution);
		mContext = context;
		this.setBounds(topRight, bottomLeft);
	}
	
	public void setBounds(IGeoPoint topRight, IGeoPoint bottomLeft)
	{
		this.mBoundingBoxSW = bottomLeft;
		this.mBoundingBoxNE = topRight;
	}
	
	
	
	@Override
	public String getTileURLString(MapTile tile) {
		
		IGeoPoint bottomLeft = mBoundingBoxSW;
		IGeoPoint topRight = mBoundingBoxNE;
		// This point is used as the left/top corner of the tile rectangle. The bottom-right corner adds
		// getTileSizePixels() to it.
		Point tileTopLeftPixel = TileSystem.TileXYToPixelXY(tile.getX(), tile.getY(), null);
		
		Point bottomRightTileInPixels = new Point();
		bottomRightTileInPixels.x = tileTopLeftPixel.x + this.getTileSizePixels();
		bottomRightTileInPixels.y = tileTopLeftPixel.y + this.getTileSizePixels();
		
		
		Rect tileArea = new Rect();
		tileArea.set(tileTopLeftPixel.x, tileTopLeftPixel.y, bottomRightTileInPixels.x, bottomRightTileInPixels.y);
		
		// Projected corners at the tile's zoom, named as they lie when the map faces south:
		// TopRight is (south, west), TopLeft is (south, east), BottomLeft is (north, east), and
		// BottomRight is (north, west). The bounds are taken as SW and NE.
		Point bBOXTopRightTile = SMProjection.LatLongToPixelXY(mContext, bottomLeft.getLatitude(), bottomLeft.getLongitude(), tile.getZoomLevel(), null);
		Point bBOXTopLeftTile = SMProjection.LatLongToPixelXY(mContext, bottomLeft.getLatitude(), topRight.getLongitude(), tile.getZoomLevel(), null);
		Point bBOXBottomLeftTile = SMProjection.LatLongToPixelXY(mContext, topRight.getLatitude(), topRight.getLongitude(), tile.getZoomLevel(), null);
		Point bBOXBottomRightTile = SMProjection.LatLongToPixelXY(mContext, topRight.getLatitude(), bottomLeft.getLongitude(), tile.getZoomLevel(), null);
		
		Rect boundingBox = new Rect();
		// The corner pairing must match where SMProjection places each corner for the orientation,
		// so that left/top hold the smaller pixel values as Rect expects.
		switch (SMProjection.getOrientation()) {
		case NORTHWARDS:
			boundingBox.set(bBOXBottomRightTile.x, bBOXBottomRightTile.y, bBOXTopLeftTile.x, bBOXTopLeftTile.y);
			break;
		case EASTWARDS:
			boundingBox.set(bBOXBottomLeftTile.x, bBOXBottomLeftTile.y, bBOXTopRightTile.x, bBOXTopRightTile.y);
			break;
		case SOUTHWARDS:
			boundingBox.set(bBOXTopLeftTile.x, bBOXTopLeftTile.y, bBOXBottomRightTile.x, bBOXBottomRightTile.y);
			break;
		case WESTWARDS:
			boundingBox.set(bBOXTopRightTile.x, bBOXTopRightTile.y, bBOXBottomLeftTile.x, bBOXBottomLeftTile.y);
			break;

		default:
			break;
		}
		
		// When Rect.intersect() returns true it shrinks its receiver to the overlap. That is
		// harmless here because both rects are rebuilt on each call. Tiles with no overlap get
		// null instead of a URL.
		if(boundingBox.intersect(tileArea) || tileArea.intersect(boundingBox) || tileArea.contains(boundingBox))
		{
			return super.getTileURLString(tile);
		}else
		{
			return null;
		}	
	}
}
