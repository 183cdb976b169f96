package uk.co.beldanor.lib.networking;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Rejects, with a JsonParseException, a JSON object that lacks a key whose field (in the class or
 * a superclass) is marked {@link Required}. The key is the field's @SerializedName value if it has
 * one, else the field name. Types without required fields are left to the other adapters.
 */
public class RequiredKeyAdapterFactory implements TypeAdapterFactory {

    @Override
    public <T> TypeAdapter<T> create(final Gson gson, final TypeToken<T> type) {

        final List<String> requiredKeys = new ArrayList<String>();
        for (Class<?> c = type.getRawType(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Required.class)) {
                    final SerializedName name = field.getAnnotation(SerializedName.class);
                    requiredKeys.add(name != null ? name.value() : field.getName());
                }
            }
        }
        if (requiredKeys.isEmpty()) {
            return null;
        }

        final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
        final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);

        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter out, T value) throws IOException {

                delegate.write(out, value);
            }

            @Override
            public T read(JsonReader in) throws IOException {

                final JsonElement tree = elementAdapter.read(in);
                if (tree.isJsonObject()) {
                    for (String key : requiredKeys) {
                        if (!tree.getAsJsonObject().has(key)) {
                            throw new JsonParseException("Missing required key \"" + key + "\" for " + type);
                        }
                    }
                }
                return delegate.fromJsonTree(tree);
            }
        };
    }
}
