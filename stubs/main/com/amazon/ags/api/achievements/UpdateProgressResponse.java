package com.amazon.ags.api.achievements;

import com.amazon.ags.api.RequestResponse;

/** Stand-in for GameCircle's answer to updateProgress. */
public class UpdateProgressResponse extends RequestResponse
{
	public UpdateProgressResponse(boolean _error)
	{
		super(_error);
	}
}
