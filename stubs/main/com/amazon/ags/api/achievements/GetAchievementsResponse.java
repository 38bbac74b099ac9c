package com.amazon.ags.api.achievements;

import com.amazon.ags.api.RequestResponse;

import java.util.List;

/** Stand-in for GameCircle's answer to getAchievements: every achievement of the game. */
public class GetAchievementsResponse extends RequestResponse
{
	private final List<Achievement> m_achievements;

	public GetAchievementsResponse(List<Achievement> _achievements)
	{
		super(false);
		m_achievements = _achievements;
	}

	public List<Achievement> getAchievementsList()
	{
		return m_achievements;
	}
}
