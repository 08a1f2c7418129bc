/*
 * Reads a ClassDefaultConfig that is wrapped in a one-key object and keeps that key as the
 * config's class name; write emits nothing.
 */
package de.fenvilin.smartmap.config.adapter;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import de.fenvilin.smartmap.config.ClassDefaultConfig;

import java.io.IOException;

public class ClassDefaultAdapter<T> extends TypeAdapter<ClassDefaultConfig> {

    @Override
    public void write(JsonWriter out, ClassDefaultConfig value)
            throws IOException {

    }


    @Override
    public ClassDefaultConfig read(JsonReader in) throws IOException {
        ClassDefaultConfig classDefault = null;

        Gson gson = new Gson();

        // For any token other than an object start, null is returned and the token is left unread.
        if (in.peek() != JsonToken.BEGIN_OBJECT) {
            return classDefault;
        }

        classDefault = new ClassDefaultConfig();
        in.beginObject();

        // The single key of the wrapping object is the class name
        String className = in.nextName();
        // A plain Gson without this factory parses the inner object, so the call does not come
        // back into this adapter. className is set afterwards and overrides any value from the
        // inner object; for example, {"Poi": {...}} gives className "Poi". Only the first key is
        // read, and endObject expects no further keys.
        classDefault = gson.fromJson(in, ClassDefaultConfig.class);
        in.endObject();

        classDefault.className = className;

        return classDefault;
    }

}
