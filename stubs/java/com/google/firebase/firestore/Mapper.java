// Stand-in: an in-memory replacement for the Firebase SDK, which Maven Central doesn't serve.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stored values are null, Boolean, Long (all integers), Double (all floating values), String,
 * Timestamp (also for Date), List and Map. Objects are written through their public getters
 * (getX -> "x", isX -> "x" for booleans) and public fields, and read back through the no-argument
 * constructor, then setters, else the field of that name (private final ones too, as Kotlin
 * val properties have). Getters inherited from interfaces (Parcelable's) are not properties.
 */
final class Mapper {
    private Mapper() {
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> toMap(Object data) {
        Object value = serialize(data);
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("Invalid data. Data must be a Map or a suitable POJO object, but it was "
                    + (data == null ? "null" : "of type: " + data.getClass().getName()));
        }
        return (Map<String, Object>) value;
    }

    static Object serialize(Object o) {
        if (o == null || o instanceof String || o instanceof Boolean || o instanceof Long || o instanceof Double
                || o instanceof Timestamp || o instanceof FieldValue) {
            return o;
        }
        // Short and Byte become Long here, and Float, BigDecimal and any other Number become
        // Double at 114; the Firebase mapper also accepts Float but throws for any Number other
        // than Integer, Long, Float or Double.
        if (o instanceof Integer || o instanceof Short || o instanceof Byte) {
            return ((Number) o).longValue();
        }
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        if (o instanceof Date) {
            return new Timestamp((Date) o);
        }
        if (o instanceof Enum) {
            return ((Enum<?>) o).name();
        }
        if (o instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (!(e.getKey() instanceof String)) {
                    throw new IllegalArgumentException("Maps with non-string keys are not supported");
                }
                map.put((String) e.getKey(), serialize(e.getValue()));
            }
            return map;
        }
        if (o instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) o) {
                list.add(serialize(item));
            }
            return list;
        }
        if (o.getClass().isArray()) {
            throw new IllegalArgumentException("Serializing Arrays is not supported, please use Lists instead");
        }
        // Annotations such as @Exclude, @PropertyName or @ServerTimestamp are not looked at here
        // or in toBean, unlike the Firebase mapper, which honors them when writing and reading
        // objects.
        Map<String, Object> map = new LinkedHashMap<>();
        try {
            for (Method m : o.getClass().getMethods()) {
                String name = getterName(m);
                if (name != null) {
                    map.put(name, serialize(m.invoke(o)));
                }
            }
            for (Field f : o.getClass().getFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())) {
                    map.putIfAbsent(f.getName(), serialize(f.get(o)));
                }
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException("Could not serialize object of type " + o.getClass().getName(), e);
        }
        return map;
    }

    private static String getterName(Method m) {
        String n = m.getName();
        if (Modifier.isStatic(m.getModifiers()) || m.isBridge() || m.isSynthetic() || m.getParameterCount() != 0
                || m.getDeclaringClass() == Object.class || m.getDeclaringClass().isInterface() || m.getReturnType() == void.class) {
            return null;
        }
        if (n.startsWith("get") && n.length() > 3) {
            return propertyName(n.substring(3));
        }
        boolean bool = m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class;
        return bool && n.startsWith("is") && n.length() > 2 ? propertyName(n.substring(2)) : null;
    }

    /** "PhoneNumber" -> "phoneNumber", "URL" -> "url": the leading capitals are lowered. */
    private static String propertyName(String s) {
        char[] c = s.toCharArray();
        for (int i = 0; i < c.length && Character.isUpperCase(c[i]); i++) {
            c[i] = Character.toLowerCase(c[i]);
        }
        return new String(c);
    }

    /** A deep copy of a stored value, so callers cannot change the store through what they read. */
    static Object copy(Object value) {
        return value instanceof Map || value instanceof List ? serialize(value) : value;
    }

    @SuppressWarnings("unchecked")
    static <T> T toObject(Map<String, Object> data, Class<T> type) {
        return (T) convert(data, type);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Object v, Type type) {
        Class<?> raw = rawClass(type);
        if (v == null) {
            return null;
        }
        if (raw == Object.class) {
            return copy(v);
        }
        if (raw == String.class || raw == Boolean.class || raw == boolean.class) {
            return check(v, raw == String.class ? String.class : Boolean.class);
        }
        if (raw.isPrimitive() || Number.class.isAssignableFrom(raw)) {
            Number n = (Number) check(v, Number.class);
            // A stored number outside the int range is cut down by intValue here: 3000000000L read
            // into an int gives -1294967296. The Firebase mapper throws for an out-of-range value
            // instead.
            if (raw == int.class || raw == Integer.class) return n.intValue();
            if (raw == long.class || raw == Long.class) return n.longValue();
            if (raw == double.class || raw == Double.class) return n.doubleValue();
            if (raw == float.class || raw == Float.class) return n.floatValue();
            if (raw == short.class || raw == Short.class) return n.shortValue();
            if (raw == byte.class || raw == Byte.class) return n.byteValue();
            return n;
        }
        if (raw == Date.class) {
            return v instanceof Date ? v : ((Timestamp) check(v, Timestamp.class)).toDate();
        }
        if (raw == Timestamp.class) {
            return v instanceof Date ? new Timestamp((Date) v) : check(v, Timestamp.class);
        }
        if (raw.isEnum()) {
            return Enum.valueOf((Class<? extends Enum>) raw, (String) check(v, String.class));
        }
        if (Map.class.isAssignableFrom(raw)) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) check(v, Map.class)).entrySet()) {
                map.put(e.getKey(), convert(e.getValue(), typeArgument(type, 1)));
            }
            return map;
        }
        if (Collection.class.isAssignableFrom(raw)) {
            Collection<Object> items = Set.class.isAssignableFrom(raw) ? new LinkedHashSet<>() : new ArrayList<>();
            for (Object item : (List<?>) check(v, List.class)) {
                items.add(convert(item, typeArgument(type, 0)));
            }
            return items;
        }
        return toBean((Map<String, Object>) check(v, Map.class), raw);
    }

    private static Object check(Object v, Class<?> expected) {
        if (!expected.isInstance(v)) {
            throw new RuntimeException("Failed to convert value of type " + v.getClass().getName() + " to " + expected.getSimpleName());
        }
        return v;
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) return (Class<?>) type;
        if (type instanceof ParameterizedType) return (Class<?>) ((ParameterizedType) type).getRawType();
        if (type instanceof WildcardType) return rawClass(((WildcardType) type).getUpperBounds()[0]);
        return Object.class;
    }

    private static Type typeArgument(Type type, int index) {
        if (type instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            return args[Math.min(index, args.length - 1)];
        }
        return Object.class;
    }

    private static Object toBean(Map<String, Object> data, Class<?> type) {
        try {
            Constructor<?> constructor;
            try {
                constructor = type.getDeclaredConstructor();
            } catch (NoSuchMethodException e) {
                throw new RuntimeException("Could not deserialize object. Class " + type.getName()
                        + " does not define a no-argument constructor.");
            }
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            for (Map.Entry<String, Object> e : data.entrySet()) {
                Method setter = setter(type, e.getKey());
                if (setter != null) {
                    Object value = convert(e.getValue(), setter.getGenericParameterTypes()[0]);
                    if (value != null || !setter.getParameterTypes()[0].isPrimitive()) {
                        setter.invoke(bean, value);
                    }
                    continue;
                }
                Field field = field(type, e.getKey());
                if (field != null) {
                    Object value = convert(e.getValue(), field.getGenericType());
                    if (value != null || !field.getType().isPrimitive()) {
                        field.setAccessible(true);
                        field.set(bean, value);
                    }
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object of type " + type.getName(), e);
        }
    }

    private static Method setter(Class<?> type, String property) {
        for (Method m : type.getMethods()) {
            if (m.getName().startsWith("set") && m.getName().length() > 3 && m.getParameterCount() == 1
                    && !Modifier.isStatic(m.getModifiers()) && !m.isBridge()
                    && propertyName(m.getName().substring(3)).equals(property)) {
                return m;
            }
        }
        return null;
    }

    /** The field named as the property, or "isX" for a boolean property "x" (a Kotlin val isX). */
    private static Field field(Class<?> type, String property) {
        String isName = "is" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                if (f.getName().equals(property)
                        || f.getName().equals(isName) && (f.getType() == boolean.class || f.getType() == Boolean.class)) {
                    return f;
                }
            }
        }
        return null;
    }

    /** Equality as queries use it: numbers by value (1L equals 1.0), lists and maps item by item. */
    static boolean equal(Object a, Object b) {
        if (a instanceof Number && b instanceof Number || a instanceof List && b instanceof List) {
            return compare(a, b) == 0;
        }
        if (a instanceof Map && b instanceof Map) {
            Map<?, ?> ma = (Map<?, ?>) a;
            Map<?, ?> mb = (Map<?, ?>) b;
            if (!ma.keySet().equals(mb.keySet())) {
                return false;
            }
            for (Object key : ma.keySet()) {
                if (!equal(ma.get(key), mb.get(key))) {
                    return false;
                }
            }
            return true;
        }
        return a == null ? b == null : a.equals(b);
    }

    /** Ordering as queries use it: first by type (null, booleans, numbers, timestamps, strings, lists, maps), then by value. */
    static int compare(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0 || a == null) {
            return c;
        }
        if (a instanceof Boolean) return ((Boolean) a).compareTo((Boolean) b);
        if (a instanceof Long && b instanceof Long) return ((Long) a).compareTo((Long) b);
        // Double.compare puts NaN above every other number, while Firestore orders NaN before all
        // other numbers.
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Timestamp) return ((Timestamp) a).compareTo((Timestamp) b);
        // String.compareTo orders by UTF-16 code units; Firestore orders strings by their UTF-8
        // bytes, which can differ for characters outside the Basic Multilingual Plane.
        if (a instanceof String) return ((String) a).compareTo((String) b);
        if (a instanceof List) {
            List<?> la = (List<?>) a;
            List<?> lb = (List<?>) b;
            for (int i = 0; i < Math.min(la.size(), lb.size()); i++) {
                int ci = compare(la.get(i), lb.get(i));
                if (ci != 0) {
                    return ci;
                }
            }
            return Integer.compare(la.size(), lb.size());
        }
        // Two maps always tie here, whatever they hold; Firestore orders maps by their keys and
        // then their values.
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof Timestamp) return 3;
        if (v instanceof String) return 4;
        if (v instanceof List) return 5;
        return 6;
    }
}
