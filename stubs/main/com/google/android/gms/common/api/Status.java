package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' Status: the code a result came back with, 0 for success.
 */
public class Status
{
    private final int m_code;

    public Status(int code)
    {
        m_code = code;
    }

    public boolean isSuccess()
    {
        return m_code == 0;
    }

    public String toString()
    {
        return "Status{statusCode=" + m_code + "}";
    }
}
