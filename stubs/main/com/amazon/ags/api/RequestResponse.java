package com.amazon.ags.api;

/** Stand-in for what every GameCircle response tells: whether the request failed. */
public class RequestResponse
{
	private final boolean m_error;

	public RequestResponse(boolean _error)
	{
		m_error = _error;
	}

	public boolean isError()
	{
		return m_error;
	}
}
