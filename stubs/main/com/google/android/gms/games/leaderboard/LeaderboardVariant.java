package com.google.android.gms.games.leaderboard;

/**
 * Stand-in for Play Games' LeaderboardVariant: the time span and collection of a score list. The
 * stand-in keeps one list per leaderboard, all-time and public.
 */
public class LeaderboardVariant
{
    public static final int TIME_SPAN_ALL_TIME = 2;
    public static final int COLLECTION_PUBLIC  = 0;
}
