/*
 * Gson type adapter that turns a JSON array, a single value or a JSON null into a List. Each
 * element is parsed by readElement with a Gson built on first use, and that Gson registers
 * ArrayAdapterFactory. Subclasses override only readElement, to choose the element type from each
 * entry's content.
 */
package de.fenvilin.smartmap.config.adapter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a JSON array into a List of the given element class; a single value in place of the
 * array gives a list with that one element.
 */
public class DefaultArrayAdapter<T> extends TypeAdapter<T> {

    /**
     * Class that every element is parsed into. It is never checked against T, so the unchecked
     * cast in read hands back a List whatever T declares.
     */
    protected final Class<?> elementClass;
    /**
     * Built by the first getGson call and reused for every later element this adapter reads.
     */
    private Gson gson;

    public DefaultArrayAdapter(Class<?> elementClass) {
        this.elementClass = elementClass;
    }

    @Override
    public void write(JsonWriter out, T value) throws IOException {

    }

    @SuppressWarnings("unchecked")
    @Override
    public T read(JsonReader in) throws IOException {
        // A JSON null gives a null list, not an empty one. nextNull must consume the token so that
        // the reader stays in step with the document.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }

        List<Object> list = new ArrayList<>();
        if (in.peek() == JsonToken.BEGIN_ARRAY) {
            in.beginArray();
            while (in.hasNext()) {
                list.add(readElement(in));
            }
            in.endArray();
        } else {
            // Any non-array token is read as one element. For a String element class, "abc" gives
            // the one-element list ["abc"].
            list.add(readElement(in));
        }

        return (T) list;
    }

    /**
     * Parses the next value, whatever it is, into elementClass. Both paths in read call it once
     * per element.
     */
    protected Object readElement(JsonReader in) throws IOException {
        return getGson().fromJson(in, elementClass);
    }

    /**
     * Elements are read with the same factory, so nested lists follow the same rules.
     */
    protected Gson getGson() {
        if (gson == null) {
            gson = new GsonBuilder().registerTypeAdapterFactory(new ArrayAdapterFactory()).create();
        }
        return gson;
    }
}
