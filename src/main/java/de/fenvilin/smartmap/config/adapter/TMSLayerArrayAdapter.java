/*
 * Reads lists of tile layer configs and decides the class of each entry from its content. The
 * entry is first read as a generic JSON tree, then converted to the overlay config or to the plain
 * tile source config.
 */
package de.fenvilin.smartmap.config.adapter;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;

import de.fenvilin.smartmap.config.TileSourceConfig;
import de.fenvilin.smartmap.config.TileSourceOverlayConfig;

import java.io.IOException;

/**
 * Reads a list of TileSourceConfig entries; an entry with "baseLayerId" becomes a
 * TileSourceOverlayConfig.
 */
public class TMSLayerArrayAdapter<T> extends DefaultArrayAdapter<T> {

    public TMSLayerArrayAdapter(Class<?> elementClass) {
        super(elementClass);
    }

    @Override
    protected Object readElement(JsonReader in) throws IOException {
        // Reading a tree first lets the key be tested before the target type is fixed, because the
        // stream can be read only once. Entries that are not objects, such as bare strings, fall
        // through to TileSourceConfig.
        JsonElement element = getGson().fromJson(in, JsonElement.class);
        if (element.isJsonObject() && ((JsonObject) element).has("baseLayerId")) {
            return getGson().fromJson(element, TileSourceOverlayConfig.class);
        }
        return getGson().fromJson(element, TileSourceConfig.class);
    }
}
