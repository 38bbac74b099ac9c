package com.lanvavio.engine;

/**
 * Stand-in for the in-app billing helper's exception: carries the failed IabResult.
 */
public class IabException extends Exception
{
	IabResult	m_result;

	public IabException(IabResult _result)
	{
		super(_result.toString());
		m_result = _result;
	}

	public IabResult getResult()
	{
		return m_result;
	}
}
