package com.google.android.gms.games.achievement;

import java.util.ArrayList;

/**
 * Stand-in for Play Games' AchievementBuffer: the achievements one load returned.
 */
public class AchievementBuffer extends ArrayList<Achievement>
{
}
