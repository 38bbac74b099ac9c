package com.parse;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for Parse's ParsePush: a push to a channel reaches this device when its saved
 * installation lists that channel, as a broadcast Intent of the data's "action" with the extras
 * "com.parse.Channel" and "com.parse.Data" (the data's JSON).
 */
public class ParsePush
{
    private String m_channel;
    private JSONObject m_data;

    public void setChannel(String channel)
    {
        m_channel = channel;
    }

    public void setData(JSONObject data)
    {
        m_data = data;
    }

    public void sendInBackground(final SendCallback callback)
    {
        Backend.later(() -> {
            Map<String, Object> where = new HashMap<>();
            where.put("installationId", ParseInstallation.getCurrentInstallation().getInstallationId());
            where.put("channels", m_channel);
            // Only this device can be reached; Parse's server delivers to every installation
            // subscribed to the channel.
            if (PushService.s_context != null && !Backend.find("_Installation", where).isEmpty())
            {
                Intent intent = new Intent(m_data.optString("action"));
                intent.setPackage(PushService.s_context.getPackageName());
                intent.putExtra("com.parse.Channel", m_channel);
                intent.putExtra("com.parse.Data", m_data.toString());
                PushService.s_context.sendBroadcast(intent);
            }
            callback.done(null);
        });
    }
}
