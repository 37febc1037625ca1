// Stand-in for Firebase (firebase-firestore), not part of its API: how the local Firestore
// replacement turns objects into stored fields and back (fields by name, @DocumentId, Timestamp),
// orders and compares values, and writes them as JSON.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Values {
    private static final String TIMESTAMP_KEY = "__timestamp";
    private static final String ID_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private Values() {
    }

    /** A new document id: 20 random letters and digits, as Firestore makes them. */
    static String newId() {
        StringBuilder sb = new StringBuilder(20);
        for (int i = 0; i < 20; i++) {
            sb.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
        }
        return sb.toString();
    }

    // ---- objects to stored values ----

    /** The fields of a document given as a Map or as an object (its fields by name). */
    @SuppressWarnings("unchecked")
    static Map<String, Object> toDocument(Object data) {
        if (data == null) {
            throw new IllegalArgumentException("Provided data must not be null.");
        }
        Object value = toStore(data);
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("Invalid data. Data must be a Map or a suitable POJO object, but it was of type: "
                    + data.getClass().getName());
        }
        return (Map<String, Object>) value;
    }

    /** Stored values are null, String, Boolean, Long, Double, Timestamp, List and Map. */
    static Object toStore(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean || v instanceof Timestamp || v instanceof FieldValue) {
            return v;
        }
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        if (v instanceof Character || v instanceof Enum) {
            return v instanceof Enum ? ((Enum<?>) v).name() : v.toString();
        }
        if (v instanceof Date) {
            return new Timestamp((Date) v);
        }
        if (v instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                map.put(String.valueOf(e.getKey()), toStore(e.getValue()));
            }
            return map;
        }
        if (v instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object o : (Collection<?>) v) {
                list.add(toStore(o));
            }
            return list;
        }
        if (v.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(v); i++) {
                list.add(toStore(Array.get(v, i)));
            }
            return list;
        }
        // Firestore's own mapper reads public fields and getters and honours @Exclude and
        // @PropertyName; here every non-static, non-transient field of the class and its
        // superclasses, private ones too, is stored under its Java name, and nothing else decides
        // it.
        Map<String, Object> map = new LinkedHashMap<>();
        for (Field f : fields(v.getClass())) {
            if (f.isAnnotationPresent(DocumentId.class)) {
                continue;
            }
            try {
                map.put(f.getName(), toStore(f.get(v)));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return map;
    }

    private static List<Field> fields(Class<?> cls) {
        List<Field> result = new ArrayList<>();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()) {
                    continue;
                }
                f.setAccessible(true);
                result.add(f);
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    static Object copy(Object v) {
        if (v instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                map.put(e.getKey(), copy(e.getValue()));
            }
            return map;
        }
        if (v instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<Object>) v) {
                list.add(copy(o));
            }
            return list;
        }
        return v;
    }

    /** The value at a field path such as "a" or "a.b"; null when absent. */
    static Object get(Map<String, Object> data, String fieldPath) {
        Object cur = data;
        for (String part : fieldPath.split("\\.")) {
            if (!(cur instanceof Map) || !((Map<?, ?>) cur).containsKey(part)) {
                return null;
            }
            cur = ((Map<?, ?>) cur).get(part);
        }
        return cur;
    }

    static boolean has(Map<String, Object> data, String fieldPath) {
        Object cur = data;
        for (String part : fieldPath.split("\\.")) {
            if (!(cur instanceof Map) || !((Map<?, ?>) cur).containsKey(part)) {
                return false;
            }
            cur = ((Map<?, ?>) cur).get(part);
        }
        return true;
    }

    /** Sets a field path such as "a.b", creating the maps on the way; a FieldValue is applied to the old value. */
    @SuppressWarnings("unchecked")
    static void set(Map<String, Object> data, String fieldPath, Object value) {
        String[] parts = fieldPath.split("\\.");
        Map<String, Object> cur = data;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = cur.get(parts[i]);
            if (!(next instanceof Map)) {
                next = new LinkedHashMap<String, Object>();
                cur.put(parts[i], next);
            }
            cur = (Map<String, Object>) next;
        }
        String last = parts[parts.length - 1];
        cur.put(last, value instanceof FieldValue ? ((FieldValue) value).apply(cur.get(last)) : value);
    }

    // ---- stored values to objects ----

    static <T> T toObject(Map<String, Object> data, String id, Class<T> cls) {
        T obj;
        try {
            Constructor<T> ctor = cls.getDeclaredConstructor();
            ctor.setAccessible(true);
            obj = ctor.newInstance();
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("Could not deserialize object. Class " + cls.getName()
                    + " does not define a no-argument constructor.", e);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object. " + e, e);
        }
        for (Field f : fields(cls)) {
            try {
                if (f.isAnnotationPresent(DocumentId.class)) {
                    // Firestore also fills a @DocumentId field of type DocumentReference; here
                    // only a String field takes the id, and a field of any other type is left
                    // unset.
                    if (id != null && f.getType() == String.class) {
                        f.set(obj, id);
                    }
                } else if (data.containsKey(f.getName())) {
                    Object value = convert(data.get(f.getName()), f.getGenericType(), f.getName());
                    if (value != null || !f.getType().isPrimitive()) {
                        f.set(obj, value);
                    }
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return obj;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Object value, Type type, String name) {
        if (value == null) {
            return null;
        }
        if (type instanceof WildcardType) {
            return convert(value, ((WildcardType) type).getUpperBounds()[0], name);
        }
        if (type instanceof TypeVariable) {
            return copy(value);
        }
        if (type instanceof ParameterizedType) {
            ParameterizedType p = (ParameterizedType) type;
            Class<?> raw = (Class<?>) p.getRawType();
            if (Collection.class.isAssignableFrom(raw) || raw == Iterable.class) {
                List<Object> list = new ArrayList<>();
                for (Object o : expect(value, List.class, name)) {
                    list.add(convert(o, p.getActualTypeArguments()[0], name));
                }
                return list;
            }
            if (Map.class.isAssignableFrom(raw)) {
                Map<String, Object> map = new LinkedHashMap<>();
                for (Map.Entry<String, Object> e : ((Map<String, Object>) expect(value, Map.class, name)).entrySet()) {
                    map.put(e.getKey(), convert(e.getValue(), p.getActualTypeArguments()[1], name));
                }
                return map;
            }
            type = raw;
        }
        Class<?> c = (Class<?>) type;
        if (c == Object.class) {
            return copy(value);
        }
        if (c == String.class) {
            return expect(value, String.class, name);
        }
        if (c == long.class || c == Long.class) {
            return expect(value, Number.class, name).longValue();
        }
        if (c == int.class || c == Integer.class) {
            // Firestore throws when a stored number does not fit in an int; intValue() here wraps
            // it silently, so 3000000000 becomes -1294967296, and the narrower conversions below
            // do the same.
            return expect(value, Number.class, name).intValue();
        }
        if (c == double.class || c == Double.class) {
            return expect(value, Number.class, name).doubleValue();
        }
        if (c == float.class || c == Float.class) {
            return expect(value, Number.class, name).floatValue();
        }
        if (c == short.class || c == Short.class) {
            return expect(value, Number.class, name).shortValue();
        }
        if (c == byte.class || c == Byte.class) {
            return expect(value, Number.class, name).byteValue();
        }
        if (c == boolean.class || c == Boolean.class) {
            return expect(value, Boolean.class, name);
        }
        if (c == Timestamp.class) {
            return expect(value, Timestamp.class, name);
        }
        if (c == Date.class) {
            return expect(value, Timestamp.class, name).toDate();
        }
        if (c.isEnum()) {
            return Enum.valueOf((Class<? extends Enum>) c, expect(value, String.class, name));
        }
        if (Collection.class.isAssignableFrom(c) || Map.class.isAssignableFrom(c)) {
            return copy(value);
        }
        return toObject((Map<String, Object>) expect(value, Map.class, name), null, c);
    }

    private static <T> T expect(Object value, Class<T> cls, String name) {
        if (!cls.isInstance(value)) {
            throw new RuntimeException("Failed to convert value of type " + value.getClass().getName()
                    + " to " + cls.getSimpleName() + " (found in field '" + name + "')");
        }
        return cls.cast(value);
    }

    // ---- ordering and equality (Firestore's order of types: null, boolean, number, timestamp, string, array, map) ----

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof Timestamp) return 3;
        if (v instanceof String) return 4;
        if (v instanceof List) return 5;
        return 6;
    }

    static int compare(Object a, Object b) {
        int ra = rank(a);
        int rb = rank(b);
        if (ra != rb) {
            return Integer.compare(ra, rb);
        }
        switch (ra) {
            case 0:
                return 0;
            case 1:
                return Boolean.compare((Boolean) a, (Boolean) b);
            case 2:
                if (a instanceof Long && b instanceof Long) {
                    return Long.compare((Long) a, (Long) b);
                }
                // Firestore orders NaN before every other number; Double.compare here puts NaN
                // after positive infinity.
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 3:
                return ((Timestamp) a).compareTo((Timestamp) b);
            case 4:
                // Firestore orders strings by their UTF-8 bytes; String.compareTo uses UTF-16 code
                // units, so a character above U+FFFF sorts before one in U+E000 to U+FFFF here but
                // after it in Firestore.
                return ((String) a).compareTo((String) b);
            case 5: {
                Iterator<?> ia = ((List<?>) a).iterator();
                Iterator<?> ib = ((List<?>) b).iterator();
                while (ia.hasNext() && ib.hasNext()) {
                    int c = compare(ia.next(), ib.next());
                    if (c != 0) {
                        return c;
                    }
                }
                return Boolean.compare(ia.hasNext(), ib.hasNext());
            }
            default:
                // Firestore compares maps key by key in key order; here equal maps give 0 and any
                // others are ordered by their toString text, which follows insertion order.
                return a.equals(b) ? 0 : String.valueOf(a).compareTo(String.valueOf(b));
        }
    }

    static boolean equal(Object a, Object b) {
        return compare(a, b) == 0;
    }

    // ---- JSON ----

    static Object toJson(Object v) throws JSONException {
        if (v == null) {
            return JSONObject.NULL;
        }
        if (v instanceof Timestamp) {
            Timestamp t = (Timestamp) v;
            JSONArray a = new JSONArray();
            a.put(t.getSeconds());
            a.put(t.getNanoseconds());
            return new JSONObject().put(TIMESTAMP_KEY, a);
        }
        if (v instanceof Map) {
            JSONObject o = new JSONObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                o.put(String.valueOf(e.getKey()), toJson(e.getValue()));
            }
            return o;
        }
        if (v instanceof List) {
            JSONArray a = new JSONArray();
            for (Object o : (List<?>) v) {
                a.put(toJson(o));
            }
            return a;
        }
        return v;
    }

    static Object fromJson(Object v) throws JSONException {
        if (v == null || v == JSONObject.NULL) {
            return null;
        }
        if (v instanceof Integer || v instanceof Long) {
            return ((Number) v).longValue();
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) {
                list.add(fromJson(a.get(i)));
            }
            return list;
        }
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            if (o.length() == 1 && o.has(TIMESTAMP_KEY)) {
                JSONArray a = o.getJSONArray(TIMESTAMP_KEY);
                return new Timestamp(a.getLong(0), a.getInt(1));
            }
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                map.put(k, fromJson(o.get(k)));
            }
            return map;
        }
        return v;
    }
}
