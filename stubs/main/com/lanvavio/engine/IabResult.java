package com.lanvavio.engine;

/**
 * Stand-in for the in-app billing helper's result: a response code (0 is success) and a message.
 */
public class IabResult
{
	public int		mResponse;
	String			mMessage;

	/**
	 * Keeps the message as given; Google's helper adds the response's description to it.
	 */
	public IabResult(int _response, String _message)
	{
		mResponse	= _response;
		mMessage	= _message;
	}

	public boolean isSuccess()
	{
		return mResponse == 0;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}

	public String toString()
	{
		return "IabResult: " + mMessage + " (response: " + mResponse + ")";
	}
}
