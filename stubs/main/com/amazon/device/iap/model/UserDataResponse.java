package com.amazon.device.iap.model;

/** Stand-in for the store's answer to getUserData: the local user and marketplace. */
public class UserDataResponse
{
	public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

	/**
	 * Unlike the Amazon IAP SDK, where UserData is a separate class in this package, it is nested
	 * here.
	 */
	public static class UserData
	{
		private final String m_userId;
		private final String m_marketplace;

		public UserData(String _userId, String _marketplace)
		{
			m_userId = _userId;
			m_marketplace = _marketplace;
		}

		public String getUserId()		{ return m_userId; }
		public String getMarketplace()	{ return m_marketplace; }
	}

	private final RequestStatus	m_status;
	private final UserData		m_userData;

	public UserDataResponse(RequestStatus _status, UserData _userData)
	{
		m_status = _status;
		m_userData = _userData;
	}

	public RequestStatus getRequestStatus()	{ return m_status; }
	public UserData getUserData()			{ return m_userData; }
}
