package com.parse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Parse's ParseObject: fields of a row of a class, kept locally until saved to the
 * in-memory backend, which gives the row its objectId.
 */
public class ParseObject
{
    final String m_className;
    String m_objectId;
    final Map<String, Object> m_fields = new HashMap<>();

    public ParseObject(String className)
    {
        m_className = className;
    }

    public void put(String key, Object value)
    {
        // Takes null, which Parse's SDK rejects with IllegalArgumentException.
        m_fields.put(key, value);
    }

    public Object get(String key)
    {
        return m_fields.get(key);
    }

    public int getInt(String key)
    {
        Object v = get(key);
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    public double getDouble(String key)
    {
        Object v = get(key);
        return v instanceof Number ? ((Number) v).doubleValue() : 0;
    }

    public boolean getBoolean(String key)
    {
        return Boolean.TRUE.equals(get(key));
    }

    public String getString(String key)
    {
        Object v = get(key);
        return v instanceof String ? (String) v : null;
    }

    public String getObjectId()
    {
        return m_objectId;
    }

    public <T> List<T> getList(String key)
    {
        // A field that is not a list throws ClassCastException here; Parse's SDK returns null.
        return (List<T>) get(key);
    }

    public void addUnique(String key, Object value)
    {
        List<Object> list = getList(key);
        if (list == null)
            put(key, list = new ArrayList<>());
        if (!list.contains(value))
            list.add(value);
    }

    public void removeAll(String key, Collection<?> values)
    {
        List<Object> list = getList(key);
        if (list != null)
            list.removeAll(new ArrayList<>(values));
    }

    public void saveInBackground()
    {
        saveInBackground(null);
    }

    public void saveInBackground(final SaveCallback callback)
    {
        Backend.later(() -> {
            save();
            if (callback != null)
                callback.done(null);
        });
    }

    public void deleteInBackground(final DeleteCallback callback)
    {
        Backend.later(() -> {
            Backend.delete(m_className, m_objectId);
            callback.done(null);
        });
    }

    void save()
    {
        m_objectId = Backend.save(m_className, m_objectId, m_fields);
    }
}
