package de.fenvilin.smartmap.annotation.layers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import de.fenvilin.smartmap.clustering.QuadRect;
import de.fenvilin.smartmap.config.ClassDefaultConfig;
import de.fenvilin.smartmap.config.LayerConfig;
import de.fenvilin.smartmap.config.SMConfiguration;
import de.fenvilin.smartmap.utils.SMImageUtils;
import de.fenvilin.smartmap.view.SMMapView;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.osmdroid.views.overlay.infowindow.InfoWindow;

/**
 * Base class for annotation layers. A layer may contain sublayers and loads its layer and map icons.
 */
public class SMLogicalAnnotationLayer {
	/**
	 * Only the application context is kept, so the layer does not hold an Activity alive.
	 */
	public SMLogicalAnnotationLayer(Context ctx, SMMapView mapView, InfoWindow bubbleWindow){
		this.mCtx = ctx.getApplicationContext();
        this.mMapView = mapView;
        this.mBubbleInfoWindow = bubbleWindow;
	}

    /**
     * Create an annotation layer with attributes from the given LayerConfig and defaults from ClassDefaultConfig.
     */
    public SMLogicalAnnotationLayer(LayerConfig layerConfig, ClassDefaultConfig classDefaults,Context ctx, SMMapView mapView, InfoWindow bubbleWindow) throws MalformedURLException, SMAnnotationLayerFactory.AnnotationLayerCreationFailedException {
        this(ctx, mapView, bubbleWindow);
        // This is called from the constructor, so subclass overrides run before the subclass's
        // field initializers. Fields they set must have no initializer, or the value is
        // overwritten.
        updateAttributesFromConfig(layerConfig, classDefaults);
        // Sublayers are created after this layer's own attributes. The result is null when the
        // config lists none.
        mSubLayers = createSublayers(layerConfig, classDefaults);
    }

    /**
     * Append aSubLayer to list of subLayers
     */
    public void addSublayer(SMLogicalAnnotationLayer aSubLayer)
	{
		if (mSubLayers == null){
			mSubLayers = new ArrayList<SMLogicalAnnotationLayer>();
		}
		mSubLayers.add(aSubLayer);
	}

    /**
     * Create all sublayers of this layer based on the given layerConfig and classDefaultConfig setting
     * @return the created sublayers, or null if the config has none
     */
    private ArrayList<SMLogicalAnnotationLayer> createSublayers(LayerConfig layerConfig, ClassDefaultConfig classDefaults) {
        ArrayList<SMLogicalAnnotationLayer> newSublayers;
        List<LayerConfig> sublayers = layerConfig.sublayers;
        if (sublayers != null){
            newSublayers = new ArrayList<SMLogicalAnnotationLayer>(sublayers.size());
            for (int i = 0; i < sublayers.size(); i++) {
                SMLogicalAnnotationLayer sublayer = SMAnnotationLayerFactory.instance().createLayerFromConfig(mMapView, sublayers.get(i), mBubbleInfoWindow);
                // Configs for which the factory returns null are skipped, so there can be fewer
                // sublayers than configs.
                if (sublayer != null){
                    newSublayers.add(sublayer);
                }
            }
        } else {
            newSublayers = null;
        }
        return newSublayers;
    }

    /**
	 * Disable this layer (similar to setEnabled(false)). This might also include disabling sublayers.
	 */
	public void disable()
	{
		setEnabled(false, true);
	}

	/**
	 * Enable this layer (similar to setEnabled(true)). Might also include enabling sublayers.
	 */
	public void enable()
	{
		setEnabled(true, true);
	}
	
	/**
	 * Return the Android Context
	 */
	public Context getContext()
	{
		return mCtx;
	}

    /**
     * Update the private mCtx variable with newContext
     */
	@Deprecated
	public void updateContext(Context newContext)
	{
		// Unlike the constructor, this stores the given context as-is.
		mCtx = newContext;
	}
	
	/**
	 * Return color to use for this layer
	 */
	public int getLayerColor()
	{
		return mLayerColor;
	}
	
	/**
	 * Return URL of layer icon
	 */
	public String getLayerIconURL()
	{
		return mLayerIconURL;
	}
	
	/**
	 * Return layer icon
	 */
	public Drawable getLayerIcon()
	{
		return mLayerIcon;
	}
	
	/**
     * Query the ID of this annotation layer
     * @return The layer ID
     */
    public String getLayerId() {
        return mLayerId;
    }

	/**
	 * Return description
	 */
	public String getLayerName()
	{
		return mLayerName;
	}
	
	/**
	 * Return map icon for this marker if set
	 */
	public Drawable getMapIcon()
	{
		return mMapIcon;
	}
	
	/**
	 * Return URL for map icon if defined
	 */
	public String getMapIconURL()
	{
		return mMapIconURL;
	}
	
	/**
	 * Return map view
	 */
	public SMMapView getMapView()
	{
		return mMapView;
	}
	
	/**
	 * Return list of sublayers
	 */
	public List<? extends SMLogicalAnnotationLayer> getSubLayers()
	{
		return mSubLayers;
	}
	
	/**
	 * Return true if this layer has a custom color
	 */
	public boolean hasLayerColor()
	{
		return mLayerColorSet;
	}
	
	/**
	 * Return true if this layer has at least one sublayer
	 */
	public boolean hasSubLayers()
	{
		return (mSubLayers != null) && (!mSubLayers.isEmpty());
	}
	
	/**
     * Query if the layer is enabled
     * @return True if enabled, else false
     */
    public boolean isEnabled()
    {
    	// if the layer is not enabled - check if one of the sublayers is enabled in case that
		// the layer just currently has not been enabled
		if (checkIfSublayerEnabled() && !mEnabled)
		{
			setEnabled(true);
		}
		return mEnabled;
    }

	/**
	 * Returns true if at least one of the sublayers is enabled
	 */
	private boolean checkIfSublayerEnabled()
	{
		boolean isEnabled = false;
		if (hasSubLayers())
		{
			// There is no early exit, so every sublayer's isEnabled runs, together with its own
			// side effects.
			for(SMLogicalAnnotationLayer layer : getSubLayers())
			{
				if (layer.isEnabled())
				{
					isEnabled = true;
				}
			}
		}
		return isEnabled;
	}
	
	/**
	 * Load layer icon or use in memory cached one
	 */
	public void loadLayerIcon()
	{
		// Runs only when a non-empty URL is set and no icon is held yet. A cache hit sets the icon
		// synchronously.
		if (getLayerIconURL() != null && getLayerIcon() == null)
		{
			if (getLayerIconURL().length() != 0)
			{
				BitmapDrawable bd = SMImageUtils.loadFromCache(getLayerIconURL(), getContext());
				if (bd != null)
				{
					setLayerIcon(bd);
				}
				else
				{
					// A non-null mFakeLayerIcon marks a pending download, so repeated calls do not
					// start another one. The failed and cancelled callbacks clear it, so a later
					// call can retry.
					if (mFakeLayerIcon == null)
					{
						mFakeLayerIcon = new ImageView(getContext());
						ImageLoader.getInstance().displayImage(getLayerIconURL(), mFakeLayerIcon, new ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {}

							@Override
							public void onLoadingFailed(String imageUri, View view,
									FailReason failReason) {
								mFakeLayerIcon = null;
							}

							@Override
							public void onLoadingComplete(String imageUri, View view,
									Bitmap loadedImage) {
								if (loadedImage != null){
		                			// Gives the remote bitmap the configured source density, so
		                			// BitmapDrawable scales it for the screen.
		                			loadedImage.setDensity(SMConfiguration.getRemoteIconSourceDensity());
									BitmapDrawable bd = new BitmapDrawable(getContext().getResources(), loadedImage);
									setLayerIcon(bd);
									mFakeLayerIcon = null;
								}
							}

							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {
								mFakeLayerIcon = null;
							}
						});
					}
				}
			}
		}
	}
	
	/**
	 * Load map icon
	 */
	public void loadMapIcon()
    {
		if (getMapIconURL() != null && getMapIcon() == null)
		{
			// Try to load from cache
			if (getMapIconURL().length() != 0)
			{
				BitmapDrawable bd = SMImageUtils.loadFromCache(getMapIconURL(), getContext());
				if (bd != null)
				{
					setMapIcon(bd);
					// The mapIconLoaded hook fires both on a cache hit and after a download.
					mapIconLoaded();
				}
				else
				{
					if (mFakeMapIcon == null)
					{
						// The ImageView is only a target for ImageLoader and is never added to a
						// layout.
						mFakeMapIcon = new ImageView(getContext());
						// Load bitmap in background
						ImageLoader.getInstance().displayImage(getMapIconURL(), mFakeMapIcon, new ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {}
							
							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
								mFakeMapIcon = null;
							}

							@Override
							public void onLoadingComplete(String imageUri, View view,
									Bitmap loadedImage) {
								if (loadedImage != null){
		                			loadedImage.setDensity(SMConfiguration.getRemoteIconSourceDensity());
									BitmapDrawable bd = new BitmapDrawable(getContext().getResources(), loadedImage);
									setMapIcon(bd);
									mapIconLoaded();
									mFakeMapIcon = null;
								}
							}

							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {
								mFakeMapIcon = null;
							}
						});
					}
				}
			}
		}
    }
	
	/**
	 * Enable or disable this annotation layer
	 */
	public void setEnabled(boolean enabled)
	{
		mEnabled = enabled;
		if (mEnabled)
		{
			
			// Enabling starts the map icon load; disabling does not cancel a pending download.
			loadMapIcon();
		}
	}
	
	/**
	 * Enable or disable this annotation layer
	 * @param updateSubLayers If true, update sublayers as well
	 */
	public void setEnabled(boolean enabled, boolean updateSubLayers)
	{
		setEnabled(enabled);
		if (updateSubLayers)
		{
			if (hasSubLayers())
			{
				for (SMLogicalAnnotationLayer l : mSubLayers)
				{
					// Sublayers receive the one-argument setEnabled, so their own sublayers are
					// not changed.
					l.setEnabled(enabled);
				}
			}
		}
	}
	
	/**
	 * Set color to use for this layer
	 * @param aColor int
	 */
	public void setLayerColor(int aColor)
	{
		mLayerColor = aColor;
		mLayerColorSet = true;
	}
	
	/**
	 * Set layer icon directly
	 * @param drawable BitmapDrawable
	 */
	public void setLayerIcon(BitmapDrawable drawable)
	{
		mLayerIcon = drawable;
	}
	
	/**
	 * Set layer icon URL
	 */
	public void setLayerIconURL(String aURLString)
	{
		String oldUrl = mLayerIconURL;
		mLayerIconURL = aURLString;
		// && binds tighter than ||. A load happens when the URL goes from null to non-empty, or
		// when a non-null URL changes. loadLayerIcon still returns early if an icon is already
		// held.
		if ((oldUrl == null) && (mLayerIconURL != null) && (mLayerIconURL.length() != 0) || ((oldUrl != null) && (oldUrl.compareTo(aURLString) != 0)))
		{
			// The icon of a previous URL is dropped, so the new one is loaded.
			if (oldUrl != null) {
				setLayerIcon(null);
			}
			loadLayerIcon();
		}
		
	}
	
	/**
     * Set the ID of this annotation layer
     * @param aLayerId String
     */
    public void setLayerId(String aLayerId) {
        this.mLayerId = aLayerId;
    }

	/**
	 * Set description
	 */
	public void setLayerName(String aName)
	{
		mLayerName = aName;
	}
	
	/**
	 * Set map icon directly
	 * @param drawable BitmapDrawable
	 */
	public void setMapIcon(BitmapDrawable drawable)
	{
		mMapIcon = drawable;
	}
	
	/**
	 * Set map icon URL
	 */
	public void setMapIconURL(String aURLString)
	{
		String oldUrl = mMapIconURL;
		setMapIconWithoutLoading(aURLString);
		// Also fires when the old URL was null and the new one is empty; loadMapIcon ignores empty
		// URLs.
		if ((oldUrl == null) || (oldUrl.compareTo(aURLString) != 0))
		{
			if (oldUrl != null) {
				setMapIcon(null);
			}
			loadMapIcon();
		}
	}

    /**
     * Set map icon URL without triggering a download
     */
    public void setMapIconWithoutLoading(String aURLString)
    {
        mMapIconURL = aURLString;
    }

	/**
	 * Set map view
	 */
	public void setMapView(SMMapView aView)
	{
		mMapView = aView;
		
		if (getSubLayers() != null)
		{
			// Propagates down the whole sublayer tree.
			for (SMLogicalAnnotationLayer layer : getSubLayers())
			{
				layer.setMapView(aView);
			}
		}
	}
	
	/**
	 * Run clustering on all sublayers for the given zoomLevel and area.
	 */
	public void doClustering(int zoomLevel, QuadRect area)
	{
		// The base class only forwards to sublayers; leaf subclasses do the actual clustering.
		if (mSubLayers != null)
		{
			for (SMLogicalAnnotationLayer layer : mSubLayers)
			{
				layer.doClustering(zoomLevel, area);
			}
		}
	}

    /**
     * Set all set members from LayerConfig object.
     * @param layerConfig Details on how to customize this layer
     * @param classDefaults Default values used where layerConfig has none
     */
    public void updateAttributesFromConfig(LayerConfig layerConfig, ClassDefaultConfig classDefaults) throws MalformedURLException
    {
        final String languageCode = Locale.getDefault().getLanguage();

        String layerID = null;
        if(layerConfig.languageSpecificIds != null){
            // A language-specific id overrides the generic one, e.g. language "de" looks up
            // "id_de".
            layerID = layerConfig.languageSpecificIds.get("id_" + languageCode);
        }
        if(layerID == null){
            layerID = layerConfig.id;
        }
        mLayerId = layerID;

        String titleString = layerConfig.getTitleFor(languageCode, SMConfiguration.getFallbackLanguage());

        setLayerName(titleString);

        // The icon URL is taken from config only while none is set, so later config updates keep
        // the first URL.
        if (getLayerIconURL() == null){
            String urlString = layerConfig.getValue(layerConfig.layerIconURL, classDefaults.layerIconURL);
            if (urlString != null && urlString.length() != 0){
                BitmapDrawable bd = SMImageUtils.loadFromCache(urlString, getContext());

                if (bd != null){
                    // The cached icon is set before the URL, so setLayerIconURL then finds an icon
                    // and skips the download.
                    setLayerIcon(bd);
                }
                setLayerIconURL(urlString);
            }
        }
        if (getMapIconURL() == null){
            String urlString = layerConfig.getValue(layerConfig.mapIconURL, classDefaults.mapIconURL);
            if (urlString != null && urlString.length() != 0){
                BitmapDrawable bd = SMImageUtils.loadFromCache(urlString, getContext());
                if (bd != null){
                    // Set before the URL for the same reason; a cache hit here does not call
                    // mapIconLoaded.
                    setMapIcon(bd);
                }
                setMapIconURL(urlString);
            }
        }

        String colorString = layerConfig.getValue(layerConfig.color, classDefaults.color);
        if (colorString != null && colorString.length() != 0){
            // Color.parseColor throws IllegalArgumentException on an unknown colour.
            setLayerColor(Color.parseColor(colorString));
        }
    }

    /**
	 * @brief mFakeLayerIcon Target view for the layer icon image loader
	 */
	private ImageView mFakeLayerIcon;
    
    /**
     * @brief mFakeMapIcon Target view for the map icon image loader
     */
	private ImageView mFakeMapIcon;
	
    /**
     * @brief mLayerId LayerId. This can be used to later access this layer by id.
     */
    private String mLayerId = null;
    
	/**
	 * @brief mLayerName Layer description (used for UI)
	 */
	private String mLayerName = null;
	
	/**
	 * @brief mLayerColorSet True if a custom color was set, mLayerColor Color to use (used for UI)
	 */
	private boolean mLayerColorSet = false;
	private int mLayerColor = 0;
	
	/**
	 * @brief mLayerIconURL Layer icon URL
	 */
	private String mLayerIconURL = null;
	
	/**
	 * @brief mLayerIcon layer icon image
	 */
	private BitmapDrawable mLayerIcon = null;
	
	/**
	 * @brief mMapIconURL Icon URL.
	 */
	private String mMapIconURL = null;
	
	/**
	 * @brief mMapIcon Preloaded map icon
	 */
	private BitmapDrawable mMapIcon = null;
	
	/**
	 * @brief mCtx Application context
	 */
	private Context mCtx = null;
	
	/**
	 * @brief mEnabled True if this layer is active
	 */
	private boolean mEnabled = false;
	
	/**
	 * @brief mSubLayers Array containing sublayer annotation layers
	 */
	private List<SMLogicalAnnotationLayer> mSubLayers = null;
	
	/**
	 * @brief mMapView Reference to map view
	 */
	private SMMapView mMapView = null;

    private InfoWindow mBubbleInfoWindow;

    public InfoWindow getInfoWindow(){
        return mBubbleInfoWindow;
    }

    public void setInfoWindow(InfoWindow iw){
        mBubbleInfoWindow = iw;
    }

    /**
     * Invoked when the map icon has been successfully loaded.
     */
	public void mapIconLoaded() {
		
	}
	
    /**
     * Get if this annotation layer has a icon set and downloaded
     * @return True if yes, else false
     */
    public boolean hasLayerIcon()
    {
        return (getLayerIcon() != null);
    }

    /**
     * Does this layer consists of multiple layers or is it just one end point?
     * @return True if it is a group layer, else false
     */
    public boolean isGroupLayer()
    {
        return hasSubLayers();
    }
}
