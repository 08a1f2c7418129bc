/*
 * Configures the Universal Image Loader singleton with memory and disc caching by default, and
 * later looks an image up in those caches without downloading. loadFromCache tries the memory
 * cache first, then the disc cache file, and wraps the bitmap in a BitmapDrawable whose density
 * comes from SMConfiguration; it returns null when neither cache holds the URL.
 */
package de.fenvilin.smartmap.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;

import de.fenvilin.smartmap.config.SMConfiguration;

import java.io.File;
import java.util.List;

public class SMImageUtils {

    public static void setupImageLoader(Context context) {
        // Create global configuration and initialize ImageLoader with this configuration

        DisplayImageOptions diOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(diOptions)
                .build();

        ImageLoader.getInstance().init(config);
    }

    public static BitmapDrawable loadFromCache(String url, Context ctx) {
        // Several cached bitmaps can exist for one URI; the first one in the list is used.
        List<Bitmap> bitmaps = MemoryCacheUtil.findCachedBitmapsForImageUri(url, ImageLoader.getInstance().getMemoryCache());
        Bitmap bm;
        if(bitmaps != null && !bitmaps.isEmpty()) {
            bm = bitmaps.get(0);
        }
        else {
            File imageFile = DiscCacheUtil.findInCache(url, ImageLoader.getInstance().getDiscCache());

            if (imageFile != null) {
                // decodeFile yields null for an unreadable file, which then gives a null result.
                bm = BitmapFactory.decodeFile(imageFile.getPath());
            }
            else {
                bm = null;
            }
        }

        BitmapDrawable drawable;
        if(bm != null) {
            // The source density makes the drawable scale the bitmap against the screen density.
            bm.setDensity(SMConfiguration.getRemoteIconSourceDensity());
            drawable= new BitmapDrawable(ctx.getResources(), bm);
        }
        else {
            drawable = null;
        }

        return drawable;
    }
}
