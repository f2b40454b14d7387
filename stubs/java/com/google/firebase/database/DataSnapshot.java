// Replacement for Firebase Database's DataSnapshot: a copy of one node of the in-process tree.
// getValue(Class) fills a class by its public fields and setX methods, converting numbers and
// maps to the declared types.
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public boolean hasChild(String path) {
        Object node = value;
        for (String part : path.split("/")) {
            if (!(node instanceof Map)) return false;
            node = ((Map<?, ?>) node).get(part);
        }
        return node != null;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) convert(value, valueType);
    }

    private static Object convert(Object value, Type type) {
        if (value == null) return null;
        Class<?> raw = type instanceof ParameterizedType
                ? (Class<?>) ((ParameterizedType) type).getRawType() : (Class<?>) type;
        if (raw == Object.class) return value;
        // Any value becomes its text, so a stored Long 5 reads as "5"; Firebase's mapper fails on
        // a non-string instead.
        if (raw == String.class) return value.toString();
        if (raw == Boolean.class || raw == boolean.class) return (Boolean) value;
        if (raw == Integer.class || raw == int.class) return ((Number) value).intValue();
        if (raw == Long.class || raw == long.class) return ((Number) value).longValue();
        if (raw == Double.class || raw == double.class) return ((Number) value).doubleValue();
        if (raw == Float.class || raw == float.class) return ((Number) value).floatValue();
        Map<?, ?> map = (Map<?, ?>) value;
        if (Map.class.isAssignableFrom(raw)) {
            Type valueType = type instanceof ParameterizedType
                    ? ((ParameterizedType) type).getActualTypeArguments()[1] : Object.class;
            Map<String, Object> out = new HashMap<>();
            for (Map.Entry<?, ?> e : map.entrySet())
                out.put((String) e.getKey(), convert(e.getValue(), valueType));
            return out;
        }
        try {
            Object bean = raw.getConstructor().newInstance();
            // Keys with no public field or setter are skipped silently, with or without
            // IgnoreExtraProperties; Firebase logs a warning for them when that annotation is
            // absent.
            for (Field field : raw.getFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && map.containsKey(field.getName()))
                    field.set(bean, convert(map.get(field.getName()), field.getGenericType()));
            }
            for (Method method : raw.getMethods()) {
                String name = method.getName();
                if (!name.startsWith("set") || name.length() < 4
                        || method.getParameterTypes().length != 1) continue;
                String property = Character.toLowerCase(name.charAt(3)) + name.substring(4);
                if (map.containsKey(property))
                    method.invoke(bean, convert(map.get(property),
                            method.getGenericParameterTypes()[0]));
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            // Firebase throws DatabaseException where this throws IllegalArgumentException.
            throw new IllegalArgumentException("Cannot read " + raw + " from the database", e);
        }
    }
}
