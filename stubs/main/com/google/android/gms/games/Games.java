package com.google.android.gms.games;

import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

/**
 * Stand-in for Google Play Games services' entry points. The service's state (local player,
 * achievements, leaderboards) lives in these three objects, in memory, for the process; a test's
 * call seeds them through their own methods, and reset() starts a fresh service.
 */
public final class Games
{
    public static Achievements Achievements;
    public static Leaderboards Leaderboards;
    public static Players      Players;

    static
    {
        reset();
    }

    public static void reset()
    {
        Achievements = new Achievements();
        Leaderboards = new Leaderboards();
        Players      = new Players();
    }
}
