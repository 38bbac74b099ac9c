package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Play Games' Players API: the one local player of the device, who is the current
 * player while the client is connected. A test's call may set the player, or make the silent
 * sign-in fail.
 */
public class Players
{
    private Player  m_local          = new Player("local", "Player");
    private boolean m_silentFails    = false;

    public void setLocalPlayer(String id, String name)
    {
        m_local = new Player(id, name);
    }

    public void setSilentSignInFails(boolean fails)
    {
        m_silentFails = fails;
    }

    public boolean signsInSilently()
    {
        return !m_silentFails;
    }

    public Player getCurrentPlayer(GoogleApiClient client)
    {
        return client.isConnected() ? m_local : null;
    }
}
