package com.google.android.gms.games.leaderboard;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Play Games' Leaderboards API: the game's leaderboards, defined by a test's call
 * (define), each keeping every player's best score (higher is better). A test's call may add other
 * players' scores (seedScore).
 */
public class Leaderboards
{
    public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
    public static final String EXTRA_LEADERBOARD_ID    = "com.google.android.gms.games.LEADERBOARD_ID";

    // Leaderboard id to player id to that player's best score.
    private final Map<String, Map<String, LeaderboardScore>> m_boards = new LinkedHashMap<String, Map<String, LeaderboardScore>>();

    // Test call: a leaderboard as the service holds it.
    public void define(String id)
    {
        if (!m_boards.containsKey(id))
            m_boards.put(id, new LinkedHashMap<String, LeaderboardScore>());
    }

    // Test call: another player's score.
    public void seedScore(String id, String playerId, String name, long score)
    {
        keep(id, new Player(playerId, name), score);
    }

    // The current player's score; dropped while signed out.
    public void submitScore(GoogleApiClient client, String id, long score)
    {
        // Play services throws IllegalStateException for a client that is not connected; here the
        // null player only makes keep drop the score.
        keep(id, Games.Players.getCurrentPlayer(client), score);
    }

    private void keep(String id, Player player, long score)
    {
        Map<String, LeaderboardScore> board = m_boards.get(id);
        if (board == null || player == null)
        {
            Log.w("Leaderboards", "score dropped: leaderboard " + id + ", player " + player);
            return;
        }
        LeaderboardScore best = board.get(player.getPlayerId());
        // Higher always wins here, whereas Play services also lets a leaderboard be set so that
        // smaller scores rank first.
        if (best == null || score > best.getRawScore())
            board.put(player.getPlayerId(), new LeaderboardScore(0, score, player));
    }

    // The best maxResults scores, ranked from 1; an unknown leaderboard gives none.
    public PendingResult<LoadScoresResult> loadTopScores(GoogleApiClient client, String id, int timeSpan, int collection, int maxResults)
    {
        // The client is not checked, so scores load even while disconnected, whereas Play services
        // throws IllegalStateException then.
        List<LeaderboardScore> all = new ArrayList<LeaderboardScore>();
        if (m_boards.containsKey(id))
            all.addAll(m_boards.get(id).values());
        Collections.sort(all, new Comparator<LeaderboardScore>()
        {
            public int compare(LeaderboardScore a, LeaderboardScore b)
            {
                return Long.compare(b.getRawScore(), a.getRawScore());
            }
        });
        LeaderboardScoreBuffer scores = new LeaderboardScoreBuffer();
        for (int i = 0; i < all.size() && i < maxResults; i++)
            scores.add(new LeaderboardScore(i + 1, all.get(i).getRawScore(), all.get(i).getScoreHolder()));
        return new PendingResult<LoadScoresResult>(new LoadScoresResult(scores));
    }

    public PendingResult<LeaderboardMetadataResult> loadLeaderboardMetadata(GoogleApiClient client, boolean forceReload)
    {
        // Status 0 is returned whether or not the client is connected, whereas Play services
        // throws IllegalStateException for a client that is not connected.
        LeaderboardBuffer leaderboards = new LeaderboardBuffer();
        for (String id : m_boards.keySet())
            leaderboards.add(new Leaderboard(id));
        return new PendingResult<LeaderboardMetadataResult>(new LeaderboardMetadataResult(new Status(0), leaderboards));
    }

    public Intent getLeaderboardIntent(GoogleApiClient client, String id)
    {
        return new Intent(ACTION_SHOW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, id);
    }

    public static class LoadScoresResult
    {
        private final LeaderboardScoreBuffer m_scores;

        LoadScoresResult(LeaderboardScoreBuffer scores)
        {
            m_scores = scores;
        }

        public LeaderboardScoreBuffer getScores()
        {
            return m_scores;
        }
    }

    public static class LeaderboardMetadataResult
    {
        private final Status            m_status;
        private final LeaderboardBuffer m_leaderboards;

        LeaderboardMetadataResult(Status status, LeaderboardBuffer leaderboards)
        {
            m_status       = status;
            m_leaderboards = leaderboards;
        }

        public Status getStatus()
        {
            return m_status;
        }

        public LeaderboardBuffer getLeaderboards()
        {
            return m_leaderboards;
        }
    }
}
