package com.parse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for Parse's ParseQuery: finds the saved rows of one class that equal every constraint. */
public class ParseQuery<T extends ParseObject>
{
    private final String m_className;
    private final Map<String, Object> m_where = new HashMap<>();

    private ParseQuery(String className)
    {
        m_className = className;
    }

    public static <T extends ParseObject> ParseQuery<T> getQuery(String className)
    {
        return new ParseQuery<T>(className);
    }

    public ParseQuery<T> whereEqualTo(String key, Object value)
    {
        m_where.put(key, value);
        return this;
    }

    public void findInBackground(final FindCallback<T> callback)
    {
        // Returns every match; Parse's server caps a query at 100 results unless a limit is set.
        Backend.later(() -> callback.done(Backend.<T>find(m_className, m_where), null));
    }

    public T getFirst() throws ParseException
    {
        List<T> found = Backend.find(m_className, m_where);
        if (found.isEmpty())
            throw new ParseException("no results found for query");
        return found.get(0);
    }

    public void getFirstInBackground(final GetCallback<T> callback)
    {
        Backend.later(() -> {
            try
            {
                callback.done(getFirst(), null);
            }
            catch (ParseException e)
            {
                callback.done(null, e);
            }
        });
    }
}
