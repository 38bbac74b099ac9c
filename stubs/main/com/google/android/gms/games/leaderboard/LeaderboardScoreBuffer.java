package com.google.android.gms.games.leaderboard;

import java.util.ArrayList;

/**
 * Stand-in for Play Games' LeaderboardScoreBuffer: the scores one load returned, best first.
 */
public class LeaderboardScoreBuffer extends ArrayList<LeaderboardScore>
{
}
