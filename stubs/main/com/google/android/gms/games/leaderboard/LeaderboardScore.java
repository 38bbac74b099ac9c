package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

/**
 * Stand-in for Play Games' LeaderboardScore: a player's best score on a leaderboard, and its rank
 * (1 the best) when loaded.
 */
public class LeaderboardScore
{
    private final long   m_rank;
    private final long   m_score;
    private final Player m_holder;

    LeaderboardScore(long rank, long score, Player holder)
    {
        m_rank   = rank;
        m_score  = score;
        m_holder = holder;
    }

    public long getRank()
    {
        return m_rank;
    }

    public long getRawScore()
    {
        return m_score;
    }

    public Player getScoreHolder()
    {
        return m_holder;
    }

    public String getScoreHolderDisplayName()
    {
        return m_holder.getDisplayName();
    }
}
