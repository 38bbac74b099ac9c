package com.amazon.device.iap.model;

/** Stand-in for an item of the Amazon store's catalogue. */
public class Product
{
	private final String	m_sku;
	private final String	m_title;
	private final String	m_type;
	private final Price		m_price;
	private final String	m_description;

	public Product(String _sku, String _title, String _type, Price _price, String _description)
	{
		m_sku = _sku;
		m_title = _title;
		m_type = _type;
		m_price = _price;
		m_description = _description;
	}

	public String getSku()			{ return m_sku; }
	public String getTitle()		{ return m_title; }
	/**
	 * A plain string here; Amazon's Product returns a ProductType enum.
	 */
	public String getProductType()	{ return m_type; }
	public Price getPrice()			{ return m_price; }
	public String getDescription()	{ return m_description; }
}
