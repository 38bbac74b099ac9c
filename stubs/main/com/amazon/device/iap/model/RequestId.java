package com.amazon.device.iap.model;

/** Stand-in for the id of an Amazon IAP request. */
public class RequestId
{
	private static int		s_next	= 1;
	private final String	m_id	= "request-" + s_next++;

	@Override
	public String toString()
	{
		return m_id;
	}
}
