package com.amazon.ags.api.achievements;

/** Stand-in for a GameCircle achievement: its id and whether it is unlocked. */
public class Achievement
{
	private final String	m_id;
	private final boolean	m_unlocked;

	public Achievement(String _id, boolean _unlocked)
	{
		m_id = _id;
		m_unlocked = _unlocked;
	}

	public String getId()		{ return m_id; }
	public boolean isUnlocked()	{ return m_unlocked; }
}
