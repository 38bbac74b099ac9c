package com.google.android.gms.games.leaderboard;

import java.util.ArrayList;

/**
 * Stand-in for Play Games' LeaderboardBuffer: the leaderboards one metadata load returned, empty
 * once released.
 */
public class LeaderboardBuffer extends ArrayList<Leaderboard>
{
    public void release()
    {
        clear();
    }
}
