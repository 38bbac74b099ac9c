package com.amazon.ags.api.leaderboards;

import com.amazon.ags.api.player.Player;

/** Stand-in for a row of a GameCircle leaderboard: rank (1 the best), score and its player. */
public class Score
{
	private final int		m_rank;
	private final long		m_value;
	private final Player	m_player;

	public Score(int _rank, long _value, Player _player)
	{
		m_rank = _rank;
		m_value = _value;
		m_player = _player;
	}

	public int getRank()			{ return m_rank; }
	public long getScoreValue()		{ return m_value; }
	public Player getPlayer()		{ return m_player; }
}
