package com.amazon.ags.api.leaderboards;

import com.amazon.ags.api.RequestResponse;

/** Stand-in for GameCircle's answer to submitScore. */
public class SubmitScoreResponse extends RequestResponse
{
	public SubmitScoreResponse(boolean _error)
	{
		super(_error);
	}
}
