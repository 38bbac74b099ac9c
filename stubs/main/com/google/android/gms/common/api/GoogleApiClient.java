package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' GoogleApiClient: the local player's connection to the Games
 * stand-in, made and dropped by GameHelper.
 */
public class GoogleApiClient
{
    private boolean m_connected;

    public void connect()
    {
        // Connects at once and reports nothing, whereas Play services connects asynchronously and
        // reports through its connection callbacks.
        m_connected = true;
    }

    public void disconnect()
    {
        m_connected = false;
    }

    public boolean isConnected()
    {
        return m_connected;
    }
}
