package com.amazon.device.iap.model;

/** Stand-in for the receipt of a paid purchase. */
public class Receipt
{
	private final String m_receiptId;
	private final String m_sku;

	public Receipt(String _receiptId, String _sku)
	{
		m_receiptId = _receiptId;
		m_sku = _sku;
	}

	/**
	 * Only id and SKU; Amazon's Receipt also tells product type, purchase date and whether it was
	 * canceled.
	 */
	public String getReceiptId()	{ return m_receiptId; }
	public String getSku()			{ return m_sku; }
}
