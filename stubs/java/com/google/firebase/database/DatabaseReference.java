// Replacement for Firebase Database's DatabaseReference: a path in the in-process tree of
// FirebaseDatabase. Objects are stored by their public fields and getX methods, numbers as Long.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DatabaseReference {
    /**
     * Shared by all references and keyed by listener alone. A listener queued twice is called
     * once, and removing it from any reference cancels it.
     */
    private static final Set<ValueEventListener> pending = new HashSet<>();

    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String childPath) {
        StringBuilder full = new StringBuilder(path);
        // No path characters are checked, unlike Firebase, which rejects ., #, $, [ and ].
        for (String part : childPath.split("/")) {
            if (part.isEmpty()) continue;
            if (full.length() > 0) full.append('/');
            full.append(part);
        }
        return new DatabaseReference(database, full.toString());
    }

    /**
     * Writes at once and returns nothing, where Firebase returns a Task; no listener is told of
     * the change.
     */
    public void setValue(Object value) {
        Object stored = toTree(value);
        synchronized (database) {
            String[] parts = path.split("/");
            Map<String, Object> node = database.root;
            for (int i = 0; i < parts.length - 1; i++) {
                Object next = node.get(parts[i]);
                if (!(next instanceof Map)) {
                    if (stored == null) return;
                    next = new HashMap<String, Object>();
                    node.put(parts[i], next);
                }
                node = castMap(next);
            }
            if (stored == null)
                node.remove(parts[parts.length - 1]);
            else
                node.put(parts[parts.length - 1], stored);
        }
    }

    public void removeValue() {
        setValue(null);
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        synchronized (pending) {
            pending.add(listener);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (pending) {
                    if (!pending.remove(listener)) return;
                }
                Object value;
                synchronized (database) {
                    value = copy(read());
                }
                // onCancelled is never called here, unlike Firebase, which calls it when a read is
                // denied.
                listener.onDataChange(new DataSnapshot(value));
            }
        });
    }

    public void removeEventListener(ValueEventListener listener) {
        synchronized (pending) {
            pending.remove(listener);
        }
    }

    private Object read() {
        Object node = database.root;
        if (path.isEmpty()) return node;
        for (String part : path.split("/")) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(part);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object o) {
        return (Map<String, Object>) o;
    }

    private static Object copy(Object value) {
        if (!(value instanceof Map)) return value;
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
            out.put((String) e.getKey(), copy(e.getValue()));
        return out;
    }

    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean
                || value instanceof Double || value instanceof Long)
            return value;
        if (value instanceof Float)
            return ((Float) value).doubleValue();
        if (value instanceof Number)
            return ((Number) value).longValue();
        Map<String, Object> out = new HashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
                putIfSet(out, String.valueOf(e.getKey()), toTree(e.getValue()));
            return out.isEmpty() ? null : out;
        }
        if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++)
                putIfSet(out, String.valueOf(i), toTree(list.get(i)));
            return out.isEmpty() ? null : out;
        }
        try {
            for (Field field : value.getClass().getFields())
                if (!Modifier.isStatic(field.getModifiers()))
                    putIfSet(out, field.getName(), toTree(field.get(value)));
            for (Method method : value.getClass().getMethods()) {
                String name = method.getName();
                // Only get-prefixed getters are stored; an isX boolean getter is skipped, though
                // Firebase's mapper stores it as x.
                if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length > 0
                        || !name.startsWith("get") || name.length() < 4 || name.equals("getClass"))
                    continue;
                String key = Character.toLowerCase(name.charAt(3)) + name.substring(4);
                putIfSet(out, key, toTree(method.invoke(value)));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot store " + value.getClass(), e);
        }
        return out;
    }

    private static void putIfSet(Map<String, Object> map, String key, Object value) {
        if (value != null) map.put(key, value);
    }
}
