package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Price;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Amazon's in-app purchasing service (billing is not rebuilt): a store held in memory
 * for the process that answers unpaid. Its catalogue is empty and every purchase FAILED until a
 * test's own call (addProduct, markPaid) says otherwise, a fulfilled consumable's next purchase
 * too; failRequests makes the other requests answer FAILED. Answers reach the registered listener
 * later on the main looper.
 */
public class PurchasingService
{
	/**
	 * Always true here, where Amazon's service sets it only when the app runs in sandbox or test
	 * mode.
	 */
	public static final boolean IS_SANDBOX_MODE = true;

	private static PurchasingListener				s_listener;
	private static final Map<String, Product>		s_catalogue		= new HashMap<String, Product>();
	private static final Set<String>				s_paid			= new HashSet<String>();
	private static final List<Receipt>				s_receipts		= new ArrayList<Receipt>();
	private static final Map<String, FulfillmentResult>	s_fulfilled	= new HashMap<String, FulfillmentResult>();
	private static int								s_receiptsSeen;
	private static boolean							s_failing;

	public static void registerListener(Context _context, PurchasingListener _listener)
	{
		s_listener = _listener;
	}

	public static RequestId getUserData()
	{
		// Every successful answer carries the same fixed user and marketplace, unlike Amazon's
		// service, which reports the signed-in customer's.
		final UserDataResponse r = s_failing ? new UserDataResponse(UserDataResponse.RequestStatus.FAILED, null)
			: new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL, new UserDataResponse.UserData("local-user", "US"));
		return answer(() -> s_listener.onUserDataResponse(r));
	}

	/** The asked SKUs that the catalogue holds come as products, the rest as unavailable. */
	public static RequestId getProductData(Set<String> _skus)
	{
		Map<String, Product> products = new HashMap<String, Product>();
		Set<String> unavailable = new HashSet<String>();
		for (String sku : _skus)
		{
			if (s_catalogue.containsKey(sku))
				products.put(sku, s_catalogue.get(sku));
			else
				unavailable.add(sku);
		}
		final ProductDataResponse r = new ProductDataResponse(s_failing ? ProductDataResponse.RequestStatus.FAILED
			: ProductDataResponse.RequestStatus.SUCCESSFUL, products, unavailable);
		return answer(() -> s_listener.onProductDataResponse(r));
	}

	/** FAILED (unpaid) unless a test's call marked this SKU paid; an owned SKU that isn't a consumable is ALREADY_PURCHASED. */
	public static RequestId purchase(String _sku)
	{
		// No purchase screen is shown here, whereas Amazon's service lets the user confirm and pay
		// before it answers; markPaid alone decides the outcome.
		PurchaseResponse.RequestStatus status = PurchaseResponse.RequestStatus.FAILED;
		Receipt receipt = null;
		if (!s_catalogue.containsKey(_sku))
			status = PurchaseResponse.RequestStatus.INVALID_SKU;
		else if (findReceipt(_sku) != null && !isConsumable(_sku))
			status = PurchaseResponse.RequestStatus.ALREADY_PURCHASED;
		else if (s_paid.remove(_sku))
		{
			receipt = new Receipt("receipt-" + (s_receipts.size() + 1) + "-" + _sku, _sku);
			s_receipts.add(receipt);
			status = PurchaseResponse.RequestStatus.SUCCESSFUL;
		}
		final PurchaseResponse r = new PurchaseResponse(status, receipt);
		return answer(() -> s_listener.onPurchaseResponse(r));
	}

	/** The receipts of paid purchases, a consumable's until it is fulfilled: all of them with _reset, else those since the last call. */
	public static RequestId getPurchaseUpdates(boolean _reset)
	{
		List<Receipt> receipts = new ArrayList<Receipt>(s_receipts.subList(_reset ? 0 : s_receiptsSeen, s_receipts.size()));
		receipts.removeIf(_r -> isConsumable(_r.getSku()) && s_fulfilled.get(_r.getReceiptId()) == FulfillmentResult.FULFILLED);
		final PurchaseUpdatesResponse r = s_failing ? new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.FAILED, null)
			: new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, receipts);
		s_receiptsSeen = s_receipts.size();
		return answer(() -> s_listener.onPurchaseUpdatesResponse(r));
	}

	public static void notifyFulfillment(String _receiptId, FulfillmentResult _result)
	{
		s_fulfilled.put(_receiptId, _result);
	}

	private static RequestId answer(Runnable _call)
	{
		new Handler(Looper.getMainLooper()).post(_call);
		return new RequestId();
	}

	private static boolean isConsumable(String _sku)
	{
		return "CONSUMABLE".equals(s_catalogue.get(_sku).getProductType());
	}

	/** The newest receipt of this SKU (a consumable may have several), or null. */
	private static Receipt findReceipt(String _sku)
	{
		for (int i = s_receipts.size() - 1; i >= 0; i--)
			if (s_receipts.get(i).getSku().equals(_sku))
				return s_receipts.get(i);
		return null;
	}

	// Test seeding and reading: what a real store would hold.
	public static void addProduct(String _sku, String _title, String _type, String _price, String _currencyCode, String _description)
	{
		s_catalogue.put(_sku, new Product(_sku, _title, _type, new Price(Currency.getInstance(_currencyCode), new BigDecimal(_price)), _description));
	}

	/** Marks the next purchase of this SKU paid. */
	public static void markPaid(String _sku)
	{
		s_paid.add(_sku);
	}

	public static void failRequests(boolean _failing)
	{
		s_failing = _failing;
	}

	/** The result notifyFulfillment recorded for the receipt of this SKU, or null. */
	public static FulfillmentResult getFulfillment(String _sku)
	{
		Receipt r = findReceipt(_sku);
		return r == null ? null : s_fulfilled.get(r.getReceiptId());
	}

	public static void reset()
	{
		s_catalogue.clear();
		s_paid.clear();
		s_receipts.clear();
		s_fulfilled.clear();
		s_receiptsSeen = 0;
		s_failing = false;
	}
}
