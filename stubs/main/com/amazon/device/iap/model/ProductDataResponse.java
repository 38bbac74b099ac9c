package com.amazon.device.iap.model;

import java.util.Map;
import java.util.Set;

/** Stand-in for the store's answer to getProductData: the SKUs it holds and those it does not. */
public class ProductDataResponse
{
	public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

	private final RequestStatus			m_status;
	private final Map<String, Product>	m_products;
	private final Set<String>			m_unavailable;

	public ProductDataResponse(RequestStatus _status, Map<String, Product> _products, Set<String> _unavailable)
	{
		m_status = _status;
		m_products = _products;
		m_unavailable = _unavailable;
	}

	public RequestStatus getRequestStatus()			{ return m_status; }
	public Map<String, Product> getProductData()	{ return m_products; }
	public Set<String> getUnavailableSkus()			{ return m_unavailable; }
}
