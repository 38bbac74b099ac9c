package com.amazon.ags.api.player;

import com.amazon.ags.api.RequestResponse;

/** Stand-in for GameCircle's answer to getLocalPlayer: an error when no player is signed in. */
public class RequestPlayerResponse extends RequestResponse
{
	private final Player m_player;

	public RequestPlayerResponse(Player _player)
	{
		super(_player == null);
		m_player = _player;
	}

	public Player getPlayer()
	{
		return m_player;
	}
}
