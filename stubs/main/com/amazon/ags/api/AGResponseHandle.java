package com.amazon.ags.api;

/** Stand-in for GameCircle's pending answer: the callback gets it later on the main looper. */
public class AGResponseHandle<T>
{
	private final T m_response;

	public AGResponseHandle(T _response)
	{
		m_response = _response;
	}

	public void setCallback(final AGResponseCallback<T> _callback)
	{
		AmazonGamesClient.post(() -> _callback.onComplete(m_response));
	}
}
