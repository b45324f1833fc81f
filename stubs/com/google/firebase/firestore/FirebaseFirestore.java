/*
 * Stand-in for Cloud Firestore (com.google.firebase.firestore), a Google server whose client no
 * registry here serves. A small working replacement: it keeps collections of documents in this
 * process's memory for the life of the process, with the members the app calls. Tasks are the real
 * play-services-tasks ones, already completed, so their listeners run on the main thread.
 */
package com.google.firebase.firestore;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    /** Collection id to its documents, each kept by document id (so listed in id order). */
    private final Map<String, TreeMap<String, Map<String, Object>>> collections = new HashMap<>();

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    synchronized Map<String, Object> read(String collection, String document) {
        TreeMap<String, Map<String, Object>> documents = collections.get(collection);
        return documents == null ? null : documents.get(document);
    }

    synchronized List<QueryDocumentSnapshot> list(CollectionReference collection) {
        List<QueryDocumentSnapshot> found = new ArrayList<>();
        TreeMap<String, Map<String, Object>> documents = collections.get(collection.id);
        if (documents != null) {
            for (Map.Entry<String, Map<String, Object>> document : documents.entrySet()) {
                found.add(new QueryDocumentSnapshot(collection.document(document.getKey()), document.getValue()));
            }
        }
        return found;
    }

    synchronized void write(String collection, String document, Map<String, Object> data) {
        TreeMap<String, Map<String, Object>> documents = collections.get(collection);
        if (data != null) {
            if (documents == null) {
                documents = new TreeMap<>();
                collections.put(collection, documents);
            }
            documents.put(document, data);
        } else if (documents != null) {
            documents.remove(document);
        }
    }

    /**
     * Converts a value as Firestore stores it: maps and lists element by element, whole numbers to
     * Long, Float to Double, and any other object (a bean) to a map of its getters' values keyed
     * by property name, as Firestore's class mapper keys them.
     */
    static Object encode(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean
                || value instanceof Long || value instanceof Double) {
            return value;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put((String) entry.getKey(), encode(entry.getValue()));
            }
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(encode(item));
            }
            return list;
        }
        Map<String, Object> bean = new HashMap<>();
        for (Method method : value.getClass().getMethods()) {
            String name = method.getName();
            int prefix = name.startsWith("get") ? 3
                    : name.startsWith("is") && method.getReturnType() == boolean.class ? 2 : 0;
            if (prefix == 0 || name.length() == prefix || method.getParameterCount() != 0
                    || Modifier.isStatic(method.getModifiers()) || method.getDeclaringClass() == Object.class) {
                continue;
            }
            char[] property = name.substring(prefix).toCharArray();
            for (int i = 0; i < property.length && Character.isUpperCase(property[i]); i++) {
                property[i] = Character.toLowerCase(property[i]);
            }
            try {
                bean.put(new String(property), encode(method.invoke(value)));
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Could not serialize " + name, e);
            }
        }
        return bean;
    }
}
