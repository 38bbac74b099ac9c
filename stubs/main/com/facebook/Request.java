// Stand-in for Facebook Android SDK 3's Request: a graph path, parameters and method, answered by the
// in-memory graph (StandinGraph) when a RequestAsyncTask runs it.
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

public class Request
{
    public interface Callback
    {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback
    {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session m_session;
    private final String m_graphPath;
    private final Bundle m_parameters;
    private final HttpMethod m_httpMethod;
    final Callback m_callback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback)
    {
        m_session = session;
        m_graphPath = graphPath;
        m_parameters = parameters == null ? new Bundle() : parameters;
        m_httpMethod = httpMethod;
        m_callback = callback;
    }

    public static Request newMeRequest(Session session, final GraphUserCallback callback)
    {
        return new Request(session, "me", null, HttpMethod.GET, new Callback()
        {
            public void onCompleted(Response response)
            {
                GraphObject user = response.getGraphObject();
                callback.onCompleted(user == null ? null : new GraphUser(user.getInnerJSONObject()), response);
            }
        });
    }

    public static Request newGraphPathRequest(Session session, String graphPath, Callback callback)
    {
        return new Request(session, graphPath, null, HttpMethod.GET, callback);
    }

    public static Request newDeleteObjectRequest(Session session, String id, Callback callback)
    {
        return new Request(session, id, null, HttpMethod.DELETE, callback);
    }

    public RequestAsyncTask executeAsync()
    {
        RequestAsyncTask task = new RequestAsyncTask(this);
        task.execute();
        return task;
    }

    Response run()
    {
        // Answers from the in-memory StandinGraph, with no network call, where the SDK's Request
        // sends the call to the Graph API over HTTP.
        return StandinGraph.answer(m_session, m_graphPath, m_parameters, m_httpMethod);
    }
}
