package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Play Games' Achievements API: the game's achievements and their state for the local
 * player, defined by a test's call (define) and unlocked by the game.
 */
public class Achievements
{
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

    private final Map<String, Integer> m_states = new LinkedHashMap<String, Integer>();

    // Test call: an achievement as the service holds it, Achievement.STATE_HIDDEN or STATE_REVEALED.
    public void define(String id, int state)
    {
        m_states.put(id, state);
    }

    // An id the service does not know is dropped.
    public void unlock(GoogleApiClient client, String id)
    {
        // The client is not checked, so this unlocks even while disconnected, whereas Play
        // services throws IllegalStateException for a Games call on a client that is not
        // connected.
        if (m_states.containsKey(id))
            m_states.put(id, Achievement.STATE_UNLOCKED);
    }

    // Every achievement, as it stands at the call; a client that is not connected gets status 4
    // (sign-in required) and none.
    public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload)
    {
        AchievementBuffer buffer = new AchievementBuffer();
        // Play services would throw IllegalStateException here for a client that is not connected,
        // rather than returning a status.
        if (client.isConnected())
            for (Map.Entry<String, Integer> e : m_states.entrySet())
                buffer.add(new Achievement(e.getKey(), e.getValue()));
        return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult(new Status(client.isConnected() ? 0 : 4), buffer));
    }

    public Intent getAchievementsIntent(GoogleApiClient client)
    {
        return new Intent(ACTION_SHOW_ACHIEVEMENTS);
    }

    public static class LoadAchievementsResult
    {
        private final Status            m_status;
        private final AchievementBuffer m_achievements;

        LoadAchievementsResult(Status status, AchievementBuffer achievements)
        {
            m_status       = status;
            m_achievements = achievements;
        }

        public Status getStatus()
        {
            return m_status;
        }

        public AchievementBuffer getAchievements()
        {
            return m_achievements;
        }
    }
}
