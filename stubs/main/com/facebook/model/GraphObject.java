// Stand-in for Facebook Android SDK 3's GraphObject: a JSON object of the in-memory graph.
package com.facebook.model;

import org.json.JSONObject;

public class GraphObject
{
    private final JSONObject m_json;

    public GraphObject(JSONObject json)
    {
        m_json = json;
    }

    public Object getProperty(String name)
    {
        // Nested objects and arrays come back as the raw JSONObject and JSONArray, whereas the SDK
        // wraps them as GraphObject and GraphObjectList.
        return m_json.opt(name);
    }

    public JSONObject getInnerJSONObject()
    {
        return m_json;
    }
}
