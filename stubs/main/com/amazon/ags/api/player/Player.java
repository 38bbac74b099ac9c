package com.amazon.ags.api.player;

/** Stand-in for a GameCircle player: alias and id. */
public class Player
{
	private final String m_alias;
	private final String m_id;

	public Player(String _alias, String _id)
	{
		m_alias = _alias;
		m_id = _id;
	}

	public String getAlias()	{ return m_alias; }
	public String getPlayerId()	{ return m_id; }
}
