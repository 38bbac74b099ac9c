// Stand-in for Facebook Android SDK 3's GraphUser: the "me" object of the in-memory graph.
package com.facebook.model;

import org.json.JSONObject;

public class GraphUser extends GraphObject
{
    public GraphUser(JSONObject json)
    {
        super(json);
    }

    public String getName()
    {
        // A missing field gives an empty string here, whereas the SDK's GraphUser gives null.
        return getInnerJSONObject().optString("name");
    }

    public String getFirstName()
    {
        return getInnerJSONObject().optString("first_name");
    }

    public String getLastName()
    {
        return getInnerJSONObject().optString("last_name");
    }
}
