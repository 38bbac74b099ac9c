package com.amazon.ags.api.leaderboards;

import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.player.Player;
import com.amazon.ags.api.player.PlayerClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for GameCircle's leaderboards client: each player's best score per leaderboard, held
 * in memory for the process (reset forgets them).
 */
public class LeaderboardsClient
{
	private static final Map<String, Map<String, Score>> s_best = new HashMap<String, Map<String, Score>>();

	/** No player signed in answers an error; a lower score than the player's best is not kept. */
	public AGResponseHandle<SubmitScoreResponse> submitScore(String _leaderboard, long _score)
	{
		Player player = PlayerClient.getSignedInPlayer();
		if (player != null)
		{
			if (!s_best.containsKey(_leaderboard))
				s_best.put(_leaderboard, new LinkedHashMap<String, Score>());
			Score best = s_best.get(_leaderboard).get(player.getPlayerId());
			if (best == null || _score > best.getScoreValue())
				s_best.get(_leaderboard).put(player.getPlayerId(), new Score(0, _score, player));
		}
		return new AGResponseHandle<SubmitScoreResponse>(new SubmitScoreResponse(player == null));
	}

	/** The leaderboard's top scores, ranked from 1 (empty for a leaderboard with no scores). */
	public AGResponseHandle<GetScoresResponse> getScores(String _leaderboard)
	{
		// There is no LeaderboardFilter here, unlike GameCircle's getScores, so the ranks below
		// always cover every player's best kept for the process.
		List<Score> sorted = new ArrayList<Score>();
		if (s_best.containsKey(_leaderboard))
			sorted.addAll(s_best.get(_leaderboard).values());
		sorted.sort((a, b) -> Long.compare(b.getScoreValue(), a.getScoreValue()));
		List<Score> ranked = new ArrayList<Score>();
		for (Score s : sorted)
			ranked.add(new Score(ranked.size() + 1, s.getScoreValue(), s.getPlayer()));
		return new AGResponseHandle<GetScoresResponse>(new GetScoresResponse(ranked));
	}

	public void showLeaderboardOverlay(String _leaderboard)
	{
		AmazonGamesClient.show("leaderboard", _leaderboard);
	}

	public static void reset()
	{
		s_best.clear();
	}
}
