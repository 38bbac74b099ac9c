package com.amazon.device.iap.model;

/** Stand-in for the store's answer to purchase: a receipt when it succeeded. */
public class PurchaseResponse
{
	public enum RequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED }

	private final RequestStatus	m_status;
	private final Receipt		m_receipt;

	public PurchaseResponse(RequestStatus _status, Receipt _receipt)
	{
		m_status = _status;
		m_receipt = _receipt;
	}

	public RequestStatus getRequestStatus()	{ return m_status; }
	public Receipt getReceipt()				{ return m_receipt; }
}
