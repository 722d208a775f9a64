// Part of the stand-in for the Firebase Realtime Database (com.google.firebase:firebase-database):
// turns the app's objects into tree values and tree values back into the app's classes.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A bean is written as a map of its public getters (getX, or isX for a boolean), and read back
 * through its no-argument constructor and its setters, or its fields where they are public or a
 * public getter names them.
 */
class Values {

    /**
     * Strings, numbers and booleans are kept as they are; maps and beans become new maps, without
     * null values, and null when empty.
     */
    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean)
            return value;
        Map<String, Object> map = new LinkedHashMap<>();
        try {
            if (value instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
                    putIfNotNull(map, String.valueOf(entry.getKey()), entry.getValue());
            } else {
                // A List or array also takes this bean path, so it is not written as children
                // keyed 0, 1, 2 as Firebase writes it.
                for (Method method : value.getClass().getMethods()) {
                    String name = method.getName();
                    if (method.getParameterTypes().length > 0 || Modifier.isStatic(method.getModifiers()) || name.equals("getClass"))
                        continue;
                    // Public fields are not written, and @Exclude and @PropertyName are not
                    // heeded; Firebase does both.
                    if (name.startsWith("get") && name.length() > 3)
                        putIfNotNull(map, decapitalize(name.substring(3)), method.invoke(value));
                    else if (name.startsWith("is") && name.length() > 2 && (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class))
                        putIfNotNull(map, decapitalize(name.substring(2)), method.invoke(value));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Can't write " + value.getClass().getName() + ": " + e);
        }
        return map.isEmpty() ? null : map;
    }

    private static void putIfNotNull(Map<String, Object> map, String key, Object value) {
        Object tree = toTree(value);
        if (tree != null)
            map.put(key, tree);
    }

    private static String decapitalize(String name) {
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * This gives the tree value as type: a Map<String, V> with each value read as V, or a class
     * filled from a map. A value that doesn't fit throws DatabaseException.
     */
    static Object fromTree(Object value, Type type) {
        if (value == null)
            return null;
        try {
            if (type instanceof ParameterizedType && value instanceof Map && ((ParameterizedType) type).getRawType() == Map.class) {
                Map<String, Object> map = new LinkedHashMap<>();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
                    map.put((String) entry.getKey(), fromTree(entry.getValue(), ((ParameterizedType) type).getActualTypeArguments()[1]));
                return map;
            }
            Class<?> cls = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
            // A number is returned as stored, with no conversion. Firebase stores whole numbers as
            // Long and converts one to an int field. Here a Long read into an int setter or field
            // fails with DatabaseException, and only a value stored as an Integer fits.
            if (cls.isPrimitive() || cls.isInstance(value))
                return value;
            if (!(value instanceof Map))
                throw new DatabaseException("Can't convert " + value.getClass().getName() + " to " + cls.getName());
            return toBean((Map<?, ?>) value, cls);
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            throw new DatabaseException("Can't convert to " + type + ": " + e);
        }
    }

    private static Object toBean(Map<?, ?> map, Class<?> cls) throws ReflectiveOperationException {
        Constructor<?> constructor = cls.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object bean = constructor.newInstance();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String name = (String) entry.getKey();
            String capitalized = Character.toUpperCase(name.charAt(0)) + name.substring(1);
            Method setter = publicMethod(cls, "set" + capitalized, 1);
            if (setter != null) {
                setter.invoke(bean, fromTree(entry.getValue(), setter.getGenericParameterTypes()[0]));
                continue;
            }
            Field field = field(cls, name);
            if (field != null && (Modifier.isPublic(field.getModifiers()) || publicMethod(cls, "get" + capitalized, 0) != null || publicMethod(cls, "is" + capitalized, 0) != null)) {
                field.setAccessible(true);
                field.set(bean, fromTree(entry.getValue(), field.getGenericType()));
            }
        }
        return bean;
    }

    private static Method publicMethod(Class<?> cls, String name, int parameters) {
        for (Method method : cls.getMethods())
            if (method.getName().equals(name) && method.getParameterTypes().length == parameters)
                return method;
        return null;
    }

    private static Field field(Class<?> cls, String name) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass())
            for (Field field : c.getDeclaredFields())
                if (field.getName().equals(name) && !Modifier.isStatic(field.getModifiers()))
                    return field;
        return null;
    }
}
