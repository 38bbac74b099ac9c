package com.lanvavio.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the in-app billing helper's Inventory: the asked SKUs' details and the owned purchases.
 */
public class Inventory
{
	Map<String, SkuDetails>	mSkuMap			= new HashMap<String, SkuDetails>();
	Map<String, Purchase>	mPurchaseMap	= new HashMap<String, Purchase>();

	public List<String> getAllOwnedSkus()
	{
		return new ArrayList<String>(mPurchaseMap.keySet());
	}

	public SkuDetails getSkuDetails(String _sku)
	{
		return mSkuMap.get(_sku);
	}

	public Purchase getPurchase(String _sku)
	{
		return mPurchaseMap.get(_sku);
	}

	public void erasePurchase(String _sku)
	{
		mPurchaseMap.remove(_sku);
	}
}
