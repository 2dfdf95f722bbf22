// Stand-in for the unavailable Firebase Firestore library: one document; toObject maps fields by name.
package com.google.firebase.firestore;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Map;

public class DocumentSnapshot {

    private final String id;
    private final Map<String, Object> data;

    /** data is null for a document that does not exist. */
    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public Object get(String field) {
        return data == null ? null : resolve(data.get(field));
    }

    private static Object resolve(Object value) {
        return value instanceof String ? ((String) value).replace("{media}",
                System.getProperty("funklips.media.url", "http://localhost:8765/media")) : value;
    }

    public <T> T toObject(Class<T> valueType) {
        if (data == null) return null;
        try {
            Constructor<T> constructor = valueType.getDeclaredConstructor();
            constructor.setAccessible(true);
            T object = constructor.newInstance();
            // Sets every declared field with a matching key, private ones included, walking up to
            // Object; the library's mapper uses only public fields and setters.
            for (Class<?> c = valueType; c != Object.class; c = c.getSuperclass())
                for (Field f : c.getDeclaredFields()) {
                    if (!data.containsKey(f.getName())) continue;
                    f.setAccessible(true);
                    f.set(object, convert(get(f.getName()), f.getType()));
                }
            return object;
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            throw new RuntimeException("Could not deserialize object to " + valueType.getName(), e);
        }
    }

    private static Object convert(Object value, Class<?> type) {
        if (!(value instanceof Number)) return value;
        Number n = (Number) value;
        if (type == int.class || type == Integer.class) return n.intValue();
        if (type == long.class || type == Long.class) return n.longValue();
        if (type == double.class || type == Double.class) return n.doubleValue();
        if (type == float.class || type == Float.class) return n.floatValue();
        return value;
    }
}
