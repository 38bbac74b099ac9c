package com.amazon.device.iap.model;

import java.util.List;

/** Stand-in for the store's answer to getPurchaseUpdates: receipts of paid purchases. */
public class PurchaseUpdatesResponse
{
	public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

	private final RequestStatus	m_status;
	private final List<Receipt>	m_receipts;

	public PurchaseUpdatesResponse(RequestStatus _status, List<Receipt> _receipts)
	{
		m_status = _status;
		m_receipts = _receipts;
	}

	public RequestStatus getRequestStatus()	{ return m_status; }
	public List<Receipt> getReceipts()		{ return m_receipts; }
}
