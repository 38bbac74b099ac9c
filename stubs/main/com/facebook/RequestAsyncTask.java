// Stand-in for Facebook Android SDK 3's RequestAsyncTask: answers its requests from the in-memory graph
// in the background and calls their callbacks afterwards on the main looper.
package com.facebook;

import android.os.AsyncTask;

public class RequestAsyncTask extends AsyncTask<Void, Void, Response[]>
{
    private final Request[] m_requests;

    public RequestAsyncTask(Request... requests)
    {
        m_requests = requests;
    }

    @Override
    protected Response[] doInBackground(Void... unused)
    {
        Response[] responses = new Response[m_requests.length];
        for (int i = 0; i < m_requests.length; i++)
            responses[i] = m_requests[i].run();
        return responses;
    }

    @Override
    protected void onPostExecute(Response[] responses)
    {
        for (int i = 0; i < m_requests.length; i++)
            m_requests[i].m_callback.onCompleted(responses[i]);
    }
}
