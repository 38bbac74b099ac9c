package com.google.android.gms.games.achievement;

/**
 * Stand-in for Play Games' Achievement: an achievement's id and its state for the local player.
 */
public class Achievement
{
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;
    public static final int STATE_HIDDEN   = 2;

    private final String m_id;
    private final int    m_state;

    Achievement(String id, int state)
    {
        m_id    = id;
        m_state = state;
    }

    public String getAchievementId()
    {
        return m_id;
    }

    public int getState()
    {
        return m_state;
    }
}
