package com.lanvavio.engine;

/**
 * Stand-in for the in-app billing helper's Purchase: an owned SKU and its developer payload.
 */
public class Purchase
{
	public String	mSku;
	String			mDeveloperPayload;

	public Purchase(String _sku, String _developerPayload)
	{
		mSku				= _sku;
		mDeveloperPayload	= _developerPayload;
	}

	public String toString()
	{
		return "Purchase: " + mSku + " (payload: " + mDeveloperPayload + ")";
	}
}
