// Not an SDK type: the small graph in memory behind the Facebook SDK 3 stand-in (the local user, friends,
// app requests, scores and feed posts), with the calls through which a test seeds it or reads what was
// sent. The Request, WebDialog and picture host stand-ins answer from it.
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandinGraph
{
    private static JSONObject s_me;
    private static final List<JSONObject> s_friends = new ArrayList<JSONObject>();
    private static final List<JSONObject> s_requests = new ArrayList<JSONObject>();
    private static final Map<String, Integer> s_scores = new HashMap<String, Integer>();
    private static final List<Bundle> s_feed = new ArrayList<Bundle>();
    private static long s_lastId = 700000000L;

    static
    {
        reset();
    }

    /** Empties the graph and the token cache, drops the active session and restores the default local user. */
    public static synchronized void reset()
    {
        setLocalUser("100001", "Sam Local", "Sam", "Local", "female");
        s_friends.clear();
        s_requests.clear();
        s_scores.clear();
        s_feed.clear();
        Session.setActiveSession(null);
        Session.s_cachedToken = null;
        Session.s_cachedPermissions = null;
    }

    public static synchronized void setLocalUser(String id, String name, String firstName, String lastName, String gender)
    {
        s_me = json("id", id, "name", name, "first_name", firstName, "last_name", lastName, "gender", gender);
    }

    public static synchronized void addFriend(String id, String name, boolean installed)
    {
        // A null value leaves the field out, as the graph does for friends without the app.
        s_friends.add(json("id", id, "name", name, "installed", installed ? Boolean.TRUE : null));
    }

    /** Sets a user's latest score for this app (a friend's; the local user's comes from me/scores). */
    public static synchronized void setScore(String userId, int score)
    {
        s_scores.put(userId, score);
    }

    /** Adds a request from the given user to the local user; returns its id. */
    public static synchronized String addAppRequest(String fromId, String fromName, String message, String data)
    {
        String id = String.valueOf(++s_lastId);
        record(id, json("id", fromId, "name", fromName), s_me.optString("id"), message, data);
        return id;
    }

    /** The recipients of the requests that the local user sent, in order. */
    public static synchronized List<String> sentRequestRecipients()
    {
        List<String> to = new ArrayList<String>();
        for (JSONObject request : s_requests)
            if (request.optJSONObject("from").optString("id").equals(s_me.optString("id")))
                to.add(request.optJSONObject("to").optString("id"));
        return to;
    }

    /** The parameters of the local user's feed posts, in order. */
    public static synchronized List<Bundle> feed()
    {
        return new ArrayList<Bundle>(s_feed);
    }

    /** Whether the id is the local user's or a friend's. */
    public static synchronized boolean knows(String id)
    {
        if (s_me.optString("id").equals(id))
            return true;
        for (JSONObject friend : s_friends)
            if (friend.optString("id").equals(id))
                return true;
        return false;
    }

    /**
     * Sends the apprequests dialog's request from the local user to each "to" id or, without "to", to
     * the friends that "filters" selects; returns the request id, or null when nobody was selected.
     */
    public static synchronized String sendRequests(Bundle params)
    {
        List<String> to = new ArrayList<String>();
        if (params.getString("to") != null)
            to.addAll(Arrays.asList(params.getString("to").split(",")));
        else
            for (JSONObject friend : s_friends)
            {
                String filter = params.getString("filters", "all");
                if (filter.equals("all") || filter.equals("app_users") == friend.has("installed"))
                    to.add(friend.optString("id"));
            }
        if (to.isEmpty())
            return null;
        String request = String.valueOf(++s_lastId);
        JSONObject from = json("id", s_me.optString("id"), "name", s_me.optString("name"));
        for (String id : to)
            record(request + "_" + id, from, id, params.getString("message"), params.getString("data"));
        return request;
    }

    static synchronized Response answer(Session session, String path, Bundle params, HttpMethod method)
    {
        if (session == null || !session.isOpened())
            return error(FacebookRequestError.Category.OTHER, "An active access token must be used.");
        String me = s_me.optString("id");
        if (method == HttpMethod.DELETE)
        {
            for (JSONObject request : s_requests)
                if (request.optString("id").equals(path))
                {
                    s_requests.remove(request);
                    return ok(json("success", Boolean.TRUE));
                }
            return error(FacebookRequestError.Category.OTHER, "Unsupported delete request.");
        }
        if (method == HttpMethod.POST && path.equals("me/feed"))
        {
            if (!session.getPermissions().contains("publish_actions"))
                return error(FacebookRequestError.Category.PERMISSION, "The user hasn't authorized the application to perform this action.");
            s_feed.add(new Bundle(params));
            return ok(json("id", me + "_" + (++s_lastId)));
        }
        if (method == HttpMethod.POST && path.equals("me/scores"))
        {
            setScore(me, params.getInt("score"));
            return ok(json("success", Boolean.TRUE));
        }
        if (method == HttpMethod.GET && path.equals("me"))
            return ok(s_me);
        if (method == HttpMethod.GET && path.equals("me/friends"))
            return ok(json("data", new JSONArray(s_friends)));
        if (method == HttpMethod.GET && path.equals("me/apprequests"))
        {
            JSONArray data = new JSONArray();
            for (JSONObject request : s_requests)
                if (request.optJSONObject("to").optString("id").equals(me))
                    data.put(request);
            return ok(json("data", data));
        }
        if (method == HttpMethod.GET && path.equals(session.getApplicationId() + "/scores"))
        {
            List<String> ids = new ArrayList<String>(s_scores.keySet());
            Collections.sort(ids, new Comparator<String>()
            {
                public int compare(String a, String b)
                {
                    return s_scores.get(b).compareTo(s_scores.get(a));
                }
            });
            JSONArray data = new JSONArray();
            for (String id : ids)
                data.put(json("user", json("id", id, "name", nameOf(id)), "score", s_scores.get(id)));
            return ok(json("data", data));
        }
        return error(FacebookRequestError.Category.OTHER, "Unknown path components: /" + path);
    }

    private static String nameOf(String id)
    {
        for (JSONObject friend : s_friends)
            if (friend.optString("id").equals(id))
                return friend.optString("name");
        return s_me.optString("name");
    }

    private static void record(String id, JSONObject from, String to, String message, String data)
    {
        s_requests.add(json("id", id, "from", from, "to", json("id", to), "message", message, "data", data));
    }

    /** A copy, so that the caller never shares the graph's objects. */
    private static Response ok(JSONObject object)
    {
        try
        {
            return new Response(new GraphObject(new JSONObject(object.toString())), null);
        }
        catch (JSONException e)
        {
            throw new RuntimeException(e);
        }
    }

    private static Response error(FacebookRequestError.Category category, String message)
    {
        return new Response(null, new FacebookRequestError(category, message));
    }

    private static JSONObject json(Object... namesAndValues)
    {
        JSONObject object = new JSONObject();
        try
        {
            for (int i = 0; i < namesAndValues.length; i += 2)
                object.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        catch (JSONException e)
        {
            throw new RuntimeException(e);
        }
        return object;
    }
}
