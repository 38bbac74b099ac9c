package com.amazon.ags.api.leaderboards;

import com.amazon.ags.api.RequestResponse;

import java.util.List;

/** Stand-in for GameCircle's answer to getScores: a leaderboard's scores, best first. */
public class GetScoresResponse extends RequestResponse
{
	private final List<Score> m_scores;

	public GetScoresResponse(List<Score> _scores)
	{
		super(false);
		m_scores = _scores;
	}

	public List<Score> getScores()
	{
		return m_scores;
	}
}
