package com.lanvavio.engine;

/**
 * Stand-in for the in-app billing helper's SkuDetails: one catalogue entry, SKU and price text.
 */
public class SkuDetails
{
	String	mSku;
	String	mPrice;

	public SkuDetails(String _sku, String _price)
	{
		mSku	= _sku;
		mPrice	= _price;
	}

	public String getPrice()
	{
		return mPrice;
	}
}
