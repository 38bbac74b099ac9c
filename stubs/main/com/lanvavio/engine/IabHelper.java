package com.lanvavio.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Google's in-app billing helper (Google Play's billing service): a store held in
 * memory for the process. Its catalogue is empty and every purchase unpaid until a test's own call
 * (addProduct, markPaid, failSetup) says otherwise. Callbacks arrive later on the main looper.
 */
public class IabHelper
{
	public static final String	ACTION_PURCHASE_SCREEN	= "com.lanvavio.engine.standin.PURCHASE_SCREEN";
	public static final int		RESPONSE_OK				= 0;
	public static final int		RESPONSE_UNAVAILABLE	= 3;
	public static final int		RESPONSE_UNPAID			= 6;
	public static final int		RESPONSE_NOT_OWNED		= 8;
	public static final int		RESPONSE_USER_CANCELLED	= -1005;

	static final Map<String, String>	s_catalogue	= new ConcurrentHashMap<String, String>();
	static final Map<String, Purchase>	s_owned		= new ConcurrentHashMap<String, Purchase>();
	static final Set<String>			s_paid		= ConcurrentHashMap.newKeySet();
	static boolean						s_setupFails;

	boolean							mDebugLog;
	int								mRequestCode	= -1;
	String							mPurchasingSku;
	String							mPayload;
	OnIabPurchaseFinishedListener	mPurchaseListener;

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	/** Test seeding: the store sells _sku at the price text _price. */
	public static void addProduct(String _sku, String _price)
	{
		s_catalogue.put(_sku, _price);
	}

	/** Test seeding: the next purchase of _sku is paid. */
	public static void markPaid(String _sku)
	{
		s_paid.add(_sku);
	}

	/** Test seeding: setup fails (billing unavailable). */
	public static void failSetup(boolean _fails)
	{
		s_setupFails = _fails;
	}

	/** Test seeding: an empty store again. */
	public static void reset()
	{
		s_catalogue.clear();
		s_owned.clear();
		s_paid.clear();
		s_setupFails = false;
	}

	/**
	 * Neither argument is kept, so purchases here carry no signature; Google's helper verifies
	 * each purchase with this key.
	 */
	public IabHelper(Context _context, String _base64PublicKey)
	{
	}

	public void enableDebugLogging(boolean _enable)
	{
		mDebugLog = _enable;
	}

	void logDebug(String _text)
	{
		if (mDebugLog)
			Log.d("IabHelper", _text);
	}

	public void startSetup(final OnIabSetupFinishedListener _listener)
	{
		final IabResult result = s_setupFails ? new IabResult(RESPONSE_UNAVAILABLE, "Billing unavailable")
											  : new IabResult(RESPONSE_OK, "Setup successful");
		logDebug("startSetup: " + result);
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				_listener.onIabSetupFinished(result);
			}
		});
	}

	/**
	 * Runs without setup and ignores _moreSubsSkus, unlike Google's helper, which throws before
	 * setup and also queries subscriptions.
	 */
	public Inventory queryInventory(boolean _querySkuDetails, List<String> _moreItemSkus, List<String> _moreSubsSkus) throws IabException
	{
		Inventory inv = new Inventory();
		inv.mPurchaseMap.putAll(s_owned);
		if (_querySkuDetails && _moreItemSkus != null)
		{
			for (String sku : _moreItemSkus)
			{
				String price = s_catalogue.get(sku);
				if (price != null)
					inv.mSkuMap.put(sku, new SkuDetails(sku, price));
			}
		}
		logDebug("queryInventory: " + inv.mSkuMap.size() + " details, " + inv.mPurchaseMap.size() + " owned");
		return inv;
	}

	public void launchPurchaseFlow(Activity _act, String _sku, int _requestCode, OnIabPurchaseFinishedListener _listener, String _extraData)
	{
		mRequestCode		= _requestCode;
		mPurchasingSku		= _sku;
		mPayload			= _extraData;
		mPurchaseListener	= _listener;
		logDebug("launchPurchaseFlow: " + _sku);
		_act.startActivityForResult(new Intent(ACTION_PURCHASE_SCREEN).putExtra("sku", _sku), _requestCode);
	}

	/**
	 * No signature is verified, unlike Google's helper. Here any result other than RESULT_CANCELED
	 * yields a purchase only if markPaid named the SKU.
	 */
	public boolean handleActivityResult(int _requestCode, int _resultCode, Intent _data)
	{
		if (_requestCode != mRequestCode || mPurchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;

		if (_resultCode == Activity.RESULT_CANCELED)
			listener.onIabPurchaseFinished(new IabResult(RESPONSE_USER_CANCELLED, "User cancelled"), null);
		else if (!s_paid.remove(mPurchasingSku))
			listener.onIabPurchaseFinished(new IabResult(RESPONSE_UNPAID, "Not paid"), null);
		else
		{
			Purchase p = new Purchase(mPurchasingSku, mPayload);
			s_owned.put(mPurchasingSku, p);
			listener.onIabPurchaseFinished(new IabResult(RESPONSE_OK, "Purchase successful"), p);
		}
		return true;
	}

	public void consume(Purchase _purchase) throws IabException
	{
		if (s_owned.remove(_purchase.mSku) == null)
			throw new IabException(new IabResult(RESPONSE_NOT_OWNED, "Item not owned: " + _purchase.mSku));
		logDebug("consume: " + _purchase.mSku);
	}

	/**
	 * Only forgets the pending purchase; Google's helper also unbinds from the billing service.
	 */
	public void dispose()
	{
		mRequestCode		= -1;
		mPurchaseListener	= null;
	}
}
