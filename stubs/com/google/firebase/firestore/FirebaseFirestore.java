// Stand-in for the unavailable Firebase Firestore library: an in-memory store loaded once from a JSON file.
package com.google.firebase.firestore;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseFirestore {

    private static FirebaseFirestore instance;
    private final Map<String, Map<String, DocumentSnapshot>> collections = new HashMap<>();

    /** Data file: system property funklips.firestore.data; {media} in its strings is read as funklips.media.url. */
    private FirebaseFirestore() {
        String text;
        try {
            text = new String(Files.readAllBytes(Paths.get(System.getProperty("funklips.firestore.data",
                    "stubs/data/firestore.json"))), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Firestore data file", e);
        }
        for (Map.Entry<String, JsonElement> c : JsonParser.parseString(text).getAsJsonObject().entrySet()) {
            Map<String, DocumentSnapshot> docs = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> d : c.getValue().getAsJsonObject().entrySet()) {
                Map<String, Object> data = new HashMap<>();
                for (Map.Entry<String, JsonElement> f : d.getValue().getAsJsonObject().entrySet())
                    data.put(f.getKey(), value(f.getValue()));
                docs.put(d.getKey(), new DocumentSnapshot(d.getKey(), data));
            }
            collections.put(c.getKey(), docs);
        }
    }

    private static Object value(JsonElement e) {
        if (e.isJsonNull()) return null;
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (!p.isNumber()) return p.getAsString();
        String s = p.getAsString();
        return s.contains(".") || s.contains("e") || s.contains("E") ? (Object) p.getAsDouble() : (Object) p.getAsLong();
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    /**
     * Settings are ignored here; the library applies them and throws if they change after the
     * instance is in use.
     */
    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
    }

    public synchronized CollectionReference collection(String path) {
        Map<String, DocumentSnapshot> docs = collections.get(path);
        if (docs == null) collections.put(path, docs = new LinkedHashMap<>());
        return new CollectionReference(docs);
    }
}
