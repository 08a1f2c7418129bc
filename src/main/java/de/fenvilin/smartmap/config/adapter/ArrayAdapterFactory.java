/*
 * Gson adapter factory that chooses a custom adapter from the requested type. For any List type it
 * reads the first type argument and returns a TMSLayerArrayAdapter when the element type is
 * TileSourceConfig, and a DefaultArrayAdapter otherwise. For ClassDefaultConfig it returns a
 * ClassDefaultAdapter. For every other type it returns null, so Gson falls back to its own
 * adapters.
 */
package de.fenvilin.smartmap.config.adapter;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

import de.fenvilin.smartmap.config.ClassDefaultConfig;
import de.fenvilin.smartmap.config.TileSourceConfig;

import java.lang.reflect.ParameterizedType;
import java.util.List;

public class ArrayAdapterFactory implements TypeAdapterFactory {

    private static final String TAG = "ArrayAdapterFactory";

    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {

        TypeAdapter<T> arrayAdapter = null;

        Log.d(TAG, "type.getRawType()" + type.getRawType());
        try {
            if (List.class.isAssignableFrom(type.getRawType())) {
                // A raw List has no ParameterizedType, so this cast throws; the catch below
                // swallows it and null is returned, leaving the list to Gson's default handling.
                Class<T> elementClass = (Class<T>) ((ParameterizedType) type
                        .getType()).getActualTypeArguments()[0];

                if (elementClass == TileSourceConfig.class) {

                    arrayAdapter = new TMSLayerArrayAdapter<T>(
                            elementClass);

                } else {

                    arrayAdapter = new DefaultArrayAdapter<T>(
                            elementClass);

                }
            } else if (type.getRawType() == ClassDefaultConfig.class) {
                // ClassDefaultAdapter is created as a raw type, which is why this unchecked cast
                // is needed.
                arrayAdapter = (TypeAdapter<T>) new ClassDefaultAdapter();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return arrayAdapter;
    }

}
