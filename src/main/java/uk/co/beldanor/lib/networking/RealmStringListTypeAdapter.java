/*
 * Converts a RealmList of RealmString to a JSON array of their values and back. A null list maps
 * to JSON null in both directions. One stateless shared instance is used through INSTANCE.
 */
package uk.co.beldanor.lib.networking;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import io.realm.RealmList;

import uk.co.beldanor.lib.db.account_models.RealmString;

/**
 * Maps RealmList&lt;RealmString&gt; to and from a JSON array of strings.
 */
public final class RealmStringListTypeAdapter extends TypeAdapter<RealmList<RealmString>> {

    public static final RealmStringListTypeAdapter INSTANCE = new RealmStringListTypeAdapter();

    private RealmStringListTypeAdapter() {
    }

    @Override
    public void write(JsonWriter out, RealmList<RealmString> list) throws IOException {

        if (list == null) {
            out.nullValue();
            return;
        }
        out.beginArray();
        for (RealmString string : list) {
            // Each element writes its own value, and a null value becomes a JSON null entry.
            out.value(string.getValue());
        }
        out.endArray();
    }

    @Override
    public RealmList<RealmString> read(JsonReader in) throws IOException {

        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        final RealmList<RealmString> list = new RealmList<RealmString>();
        in.beginArray();
        while (in.hasNext()) {
            // nextString also accepts a number and keeps its text, so ["a", 7] gives the values
            // "a" and "7".
            list.add(new RealmString(in.nextString()));
        }
        in.endArray();
        return list;
    }
}
