package com.amazon.ags.api.achievements;

import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.player.PlayerClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for GameCircle's achievements client: the achievements a test's call defines
 * (defineAchievement), locked until progress reaches 100 percent; held in memory for the process.
 */
public class AchievementsClient
{
	private static final Map<String, Boolean> s_unlocked = new LinkedHashMap<String, Boolean>();

	public AGResponseHandle<GetAchievementsResponse> getAchievements()
	{
		List<Achievement> list = new ArrayList<Achievement>();
		for (Map.Entry<String, Boolean> e : s_unlocked.entrySet())
			list.add(new Achievement(e.getKey(), e.getValue()));
		return new AGResponseHandle<GetAchievementsResponse>(new GetAchievementsResponse(list));
	}

	/** An unknown achievement, or no player signed in, answers an error. */
	public AGResponseHandle<UpdateProgressResponse> updateProgress(String _id, float _percent)
	{
		boolean error = !s_unlocked.containsKey(_id) || PlayerClient.getSignedInPlayer() == null;
		// Progress under 100 percent is dropped here, where GameCircle records partial progress
		// toward the achievement.
		if (!error && _percent >= 100.0f)
			s_unlocked.put(_id, true);
		return new AGResponseHandle<UpdateProgressResponse>(new UpdateProgressResponse(error));
	}

	public void showAchievementsOverlay()
	{
		AmazonGamesClient.show("achievements", null);
	}

	// Test seeding: defines a locked achievement; reset forgets them all.
	public static void defineAchievement(String _id)
	{
		s_unlocked.put(_id, false);
	}

	public static void reset()
	{
		s_unlocked.clear();
	}
}
