package com.google.android.gms.games.leaderboard;

/**
 * Stand-in for Play Games' Leaderboard: the metadata of one leaderboard, its id.
 */
public class Leaderboard
{
    private final String m_id;

    Leaderboard(String id)
    {
        m_id = id;
    }

    public String getLeaderboardId()
    {
        return m_id;
    }
}
