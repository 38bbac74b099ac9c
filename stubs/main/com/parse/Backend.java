package com.parse;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Stand-in for Parse's server: the rows of each class (objectId to saved fields) and the users'
 * passwords, kept in memory for the process. The SDK stand-ins answer their callers later on the
 * main looper.
 */
final class Backend
{
    private static final Map<String, Map<String, Map<String, Object>>> s_rows = new HashMap<>();
    private static final Map<String, String> s_passwords = new HashMap<>();

    static void later(Runnable r)
    {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Stores the fields under className and returns the row's objectId, a new one if null. */
    static synchronized String save(String className, String objectId, Map<String, Object> fields)
    {
        if (objectId == null)
            objectId = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
        s_rows.computeIfAbsent(className, k -> new LinkedHashMap<>()).put(objectId, copy(fields));
        return objectId;
    }

    static synchronized void delete(String className, String objectId)
    {
        s_rows.getOrDefault(className, new HashMap<>()).remove(objectId);
    }

    /** The rows of className whose fields equal every constraint (a list field: holds the value). */
    static synchronized <T extends ParseObject> List<T> find(String className, Map<String, Object> where)
    {
        List<T> found = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> row : s_rows.getOrDefault(className, new HashMap<>()).entrySet())
        {
            boolean match = true;
            for (Map.Entry<String, Object> c : where.entrySet())
            {
                Object v = row.getValue().get(c.getKey());
                match &= v instanceof List ? ((List<?>) v).contains(c.getValue()) : Objects.equals(v, c.getValue());
            }
            if (match)
            {
                ParseObject o = className.equals("_User") ? new ParseUser() : new ParseObject(className);
                o.m_objectId = row.getKey();
                o.m_fields.putAll(copy(row.getValue()));
                found.add((T) o);
            }
        }
        return found;
    }

    /**
     * Kept as given; Parse's server stores only a hash of each password.
     */
    static synchronized void setPassword(String objectId, String password)
    {
        s_passwords.put(objectId, password);
    }

    static synchronized boolean checkPassword(String objectId, String password)
    {
        return Objects.equals(s_passwords.get(objectId), password);
    }

    private static Map<String, Object> copy(Map<String, Object> fields)
    {
        Map<String, Object> c = new HashMap<>(fields);
        c.replaceAll((k, v) -> v instanceof List ? new ArrayList<>((List<?>) v) : v);
        return c;
    }
}
