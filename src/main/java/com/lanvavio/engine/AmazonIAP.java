/*
 * Wraps Amazon In-App Purchasing in a polled interface for the game. Each request method
 * (getProducts, getPurchases, purchase) starts an asynchronous PurchasingService call and sets
 * m_busy. The matching PurchasingListener callback then fills m_priceList or m_purchaseList, sets
 * m_error and clears m_busy. The caller polls isBusy until it is false, then reads getError and
 * getPriceList or getPurchaseList. open resets the polling state, and onResume asks for the
 * current user, whose id and marketplace onUserDataResponse stores.
 */
package com.lanvavio.engine;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AmazonIAP implements PurchasingListener
{
	/**
	 * Gates only elLog; elLogError writes regardless of this flag.
	 */
	private static final boolean s_verbose = true;
	
	// Activity association
    private Activity m_activity;

	// Results -- interface with game
    private boolean m_busy;
    /**
     * Holds one of the RESULT_ codes below and is only meaningful once m_busy has gone back to
     * false.
     */
    private int m_error;
	private static final int RESULT_Ok = 0;
	private static final int RESULT_Failed = 1;
	private static final int RESULT_Cancelled = 2;
    
    // User information for whom we are making purchase
    private String m_currentUserId = null;
    /**
     * Set together with m_currentUserId, only on a SUCCESSFUL user-data response; a failed
     * response leaves both fields with their previous values.
     */
    private String m_currentMarketplace = null;
    
    // Returned array of products
    private String[] m_priceList;
    
    // Returned array of purchases
    private String[] m_purchaseList;
    
    // Requested order of product results
    private String[] m_iapListOrder = {
    		"iap_sp_1_1", "iap_sp_1_2", "iap_sp_1_3",
    		"iap_sp_2_1", "iap_sp_2_2", "iap_sp_2_3", "iap_sp_2_4", "iap_sp_2_5",
    		"iap_sp_3_2", "iap_sp_3_3", "iap_sp_3_4", "iap_sp_3_5", "iap_sp_3_6",
    		"iap_sp_4_5", "iap_sp_4_6", "iap_sp_4_7", "iap_sp_4_8", "iap_sp_4_9", "iap_sp_4_10",
    		"iap_sp_5_10", "iap_sp_5_11", "iap_sp_5_12", "iap_sp_5_13", "iap_sp_5_14", "iap_sp_5_15",
    		"iap_coins_1_1", "iap_coins_1_2", "iap_coins_1_3",
    		"iap_coins_2_1", "iap_coins_2_2", "iap_coins_2_3", "iap_coins_2_4", "iap_coins_2_5",
    		"iap_coins_3_2", "iap_coins_3_3", "iap_coins_3_4", "iap_coins_3_5", "iap_coins_3_6",
    		"iap_coins_4_5", "iap_coins_4_6", "iap_coins_4_7", "iap_coins_4_8", "iap_coins_4_9", "iap_coins_4_10",
    		"iap_coins_5_10", "iap_coins_5_11", "iap_coins_5_12", "iap_coins_5_13", "iap_coins_5_14", "iap_coins_5_15",
    		};

    /**
     * Registering here routes every PurchasingService callback for this context to this object, so
     * it must happen before any request method is called.
     */
    public AmazonIAP(Context _context)
    {
    	// Register with Amazon
    	elLog("[AmazonIAP] Registering listener...");
        PurchasingService.registerListener(_context, this);
        
		if (PurchasingService.IS_SANDBOX_MODE)
		{
			elLog( "[AmazonIAP] Running in SANDBOX mode" );
		}
    }
    
	// UserDataResponse is the callback for getUserData()
    @Override
    public void onUserDataResponse(UserDataResponse _response)
    {
    	elLog("[AmazonIAP:onUserDataResponse] Called");
        final UserDataResponse.RequestStatus status = _response.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
            	// Only this branch stores user data; FAILED and NOT_SUPPORTED just log.
            	m_currentUserId = _response.getUserData().getUserId();
            	m_currentMarketplace = _response.getUserData().getMarketplace();
                break;

            case FAILED:
            	elLog("[AmazonIAP:onUserDataResponse] FAILED");
            	break;

            case NOT_SUPPORTED:
            	elLog("[AmazonIAP:onUserDataResponse] NOT_SUPPORTED");
            	break;

            default:
            	elLog("[AmazonIAP:onUserDataResponse] UNKNOWN status:" + status );
        }
    }
    
	// PurchasingListener callback methods
	// ProductDataResponse is the callback for getProductData()
	@Override
	public void onProductDataResponse(final ProductDataResponse _response)
	{
		elLog("[AmazonIAP:onProductDataResponse] Returned product sku data");
		
		final ProductDataResponse.RequestStatus status = _response.getRequestStatus();
		switch ( status )
		{
			case SUCCESSFUL:
			{
				final Map<String, Product> products = _response.getProductData();
				elLog(String.format("[AmazonIAP:onProductDataResponse] SUCCESS! %d items", products.size()));

				// The array is sized by how many products came back, but it is filled by walking
				// m_iapListOrder. So index i holds the price of the i-th SKU in that order, for
				// example "iap_sp_1_2" always lands at index 1. This lets the game match prices to
				// items by position.
				m_priceList = new String[ products.size() ];

				// Fill prices in the requested order
				int index = 0;
				for ( String key : m_iapListOrder )
				{
					Product product = products.get(key);
					// The currency symbol is joined directly to the decimal value, for example "$"
					// and 0.99 give "$0.99", with no locale formatting.
					String pp = product.getPrice().getCurrency().getSymbol() + product.getPrice().getValue().toString();
					m_priceList[index++] = pp;
					elLog("[AmazonIAP:onPDR] " +
						String.format(
							"Product: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n FINAL:%s\n",
							product.getTitle(),
							product.getProductType(),
							product.getSku(),
							product.getPrice(),
							product.getDescription(),
							pp
						)
					);
				}
				
				// If there are any errors, reset error
				m_error = RESULT_Ok;
				// Busy is cleared only after the whole price list is built, so a poller that sees
				// false reads a complete array.
				m_busy = false;

				// If there are any invalidated SKUs...
				final Set<String> unavailableSkus = _response.getUnavailableSkus();
				// Unavailable SKUs are only logged and are not removed from the request or from
				// the price list.
				if ( unavailableSkus.size() != 0 )
				{
					elLog("[AmazonIAP:onPDR] There are " + unavailableSkus.size() + " bad Skus\n" );
					Object[] elements = unavailableSkus.toArray();
					for ( int i=0; i!=elements.length; ++i )
					{
						elLog("[AmazonIAP:onPDR]  Bad Sku:" + elements[i] + "\n" );
					}
				}
				break;
			}

			case FAILED:
			case NOT_SUPPORTED:
			default:
				elLog("[AmazonIAP:onProductDataResponse] Error with return product list data");

				m_error = RESULT_Failed;
				m_busy = false;
				break;
		}
	}
	
	// PurchaseResponse is the callback for purchase() request
	@Override
	public void onPurchaseResponse(final PurchaseResponse _response)
	{
		elLog("[AmazonIAP:onPurchaseResponse] Called");
		
		final PurchaseResponse.RequestStatus status = _response.getRequestStatus();
		switch ( status )
		{
			case SUCCESSFUL:
			{
		    	elLog("[AmazonIAP:onPurchaseResponse] SUCCESS!");

				final Receipt receipt = _response.getReceipt();
				// Fulfillment is reported to Amazon right away, before the game reads the result,
				// so delivering the item is left to the game once it sees RESULT_Ok.
				final FulfillmentResult fr = FulfillmentResult.FULFILLED;

				PurchasingService.notifyFulfillment(receipt.getReceiptId(), fr);
				
				// Notify the Game
				m_error = RESULT_Ok;
				m_busy = false;
				break;
			}

			case FAILED:
		    	elLog("[AmazonIAP:onPurchaseResponse] FAILED purchase!");
				m_error = RESULT_Failed;
				m_busy = false;
				break;
				
			case INVALID_SKU:
		    	elLog("[AmazonIAP:onPurchaseResponse] INVALD_SKU!");
				m_error = RESULT_Failed;
				m_busy = false;
				break;
				
			// Reported to the game as success, the same as SUCCESSFUL, but no fulfillment notice
			// is sent here.
			case ALREADY_PURCHASED:
		    	elLog("[AmazonIAP:onPurchaseResponse] ALREADY_PURCHASED!");
				m_error = RESULT_Ok;
				m_busy = false;
				break;
			
			default:
			{
		    	elLog("[AmazonIAP:onPurchaseResponse] UNKNOWN STATUS");
				m_error = RESULT_Failed;
				m_busy = false;

				// For an unknown status, the receipt is reported back as UNAVAILABLE rather than
				// FULFILLED, and the game sees RESULT_Failed.
				final Receipt receipt = _response.getReceipt();
				FulfillmentResult fr = FulfillmentResult.UNAVAILABLE;
				PurchasingService.notifyFulfillment(receipt.getReceiptId(), fr);
				break;
			}
		}
	}
	
	// PurchaseUpdatesResponse is the callback for getPurchaseUpdates()
	// Utilise to return list of purchased items
	@Override
	public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse _response)
	{
		elLog("[AmazonIAP:onPurchaseUpdatesResponse] Returned purchased list");
		
		final PurchaseUpdatesResponse.RequestStatus status = _response.getRequestStatus();
		
		switch (status)
		{
			case SUCCESSFUL:
			{
		    	elLog("[AmazonIAP:onPurchaseUpdatesResponse] SUCCESS!");
		    	
		    	List<Receipt> receipts = _response.getReceipts();
		    	// The list is rebuilt on every successful response and holds one SKU per receipt,
		    	// in receipt order, so a SKU may appear more than once.
		    	m_purchaseList = new String[ receipts.size() ];
		    	for ( int i=0; i<receipts.size(); ++i )
		    	{
		    		Receipt r = receipts.get(i);
		    		m_purchaseList[i] = r.getSku();
		    	}

		    	m_error = RESULT_Ok;
				m_busy = false;
				break;
			}

			case FAILED:
			case NOT_SUPPORTED:
			default:
				elLog("[AmazonIAP:onPurchaseUpdatesResponse] Error with return purchased list");
				m_error = RESULT_Failed;
				m_busy = false;
				break;
		}
	}
    
    public void onResume()
    {
    	// The answer arrives asynchronously in onUserDataResponse; this call does not touch
    	// m_busy.
    	PurchasingService.getUserData();
    }
	
	public void setActivity(Activity _activity)
	{
		m_activity = _activity;
	}
    
    /**
     * Clears leftover busy and error state so that a poller does not act on the result of an
     * earlier request.
     */
    public void open()
    {
    	// Utilised in polling use of getProducts & purchase
    	m_busy = false;
		m_error = RESULT_Ok;
    }
	
	public void getPurchases()
	{
    	elLog("[AmazonIAP:getPurchases] called");
    	
		// Passing true asks Amazon for the full purchase history rather than only changes since
		// the last call, so m_purchaseList ends up listing every receipt returned.
		PurchasingService.getPurchaseUpdates(true);

		// The onPurchaseUpdatesResponse callback clears this flag again, on success or on error.
		m_busy = true;
		m_error = RESULT_Ok;
	}

	public String[] getPurchaseList()
	{
		return m_purchaseList;
	}

    /**
     * Requests a fixed set of SKUs, the same ones as in m_iapListOrder. onProductDataResponse
     * looks up each of those SKUs by key when it builds the price list.
     */
    public void getProducts(String[] items)
    {
    	elLog("[AmazonIAP:getProducts] called");
    	
    	Set<String> productSkus = new HashSet<String>(50);
        productSkus.add("iap_sp_1_1");
        productSkus.add("iap_sp_1_2");
        productSkus.add("iap_sp_1_3");
        productSkus.add("iap_sp_2_1");
        productSkus.add("iap_sp_2_2");
        productSkus.add("iap_sp_2_3");
        productSkus.add("iap_sp_2_4");
        productSkus.add("iap_sp_2_5");
        productSkus.add("iap_sp_3_2");
        productSkus.add("iap_sp_3_3");
        productSkus.add("iap_sp_3_4");
        productSkus.add("iap_sp_3_5");
        productSkus.add("iap_sp_3_6");
        productSkus.add("iap_sp_4_5");
        productSkus.add("iap_sp_4_6");
        productSkus.add("iap_sp_4_7");
        productSkus.add("iap_sp_4_8");
        productSkus.add("iap_sp_4_9");
        productSkus.add("iap_sp_4_10");
        productSkus.add("iap_sp_5_10");
        productSkus.add("iap_sp_5_11");
        productSkus.add("iap_sp_5_12");
        productSkus.add("iap_sp_5_13");
        productSkus.add("iap_sp_5_14");
        productSkus.add("iap_sp_5_15");
        productSkus.add("iap_coins_1_1");
        productSkus.add("iap_coins_1_2");
        productSkus.add("iap_coins_1_3");
        productSkus.add("iap_coins_2_1");
        productSkus.add("iap_coins_2_2");
        productSkus.add("iap_coins_2_3");
        productSkus.add("iap_coins_2_4");
        productSkus.add("iap_coins_2_5");
        productSkus.add("iap_coins_3_2");
        productSkus.add("iap_coins_3_3");
        productSkus.add("iap_coins_3_4");
        productSkus.add("iap_coins_3_5");
        productSkus.add("iap_coins_3_6");
        productSkus.add("iap_coins_4_5");
        productSkus.add("iap_coins_4_6");
        productSkus.add("iap_coins_4_7");
        productSkus.add("iap_coins_4_8");
        productSkus.add("iap_coins_4_9");
        productSkus.add("iap_coins_4_10");
        productSkus.add("iap_coins_5_10");
        productSkus.add("iap_coins_5_11");
        productSkus.add("iap_coins_5_12");
        productSkus.add("iap_coins_5_13");
        productSkus.add("iap_coins_5_14");
        productSkus.add("iap_coins_5_15");
        // This call is asynchronous; the results arrive in onProductDataResponse.
        PurchasingService.getProductData(productSkus);
        
    	elLog("[AmazonIAP:getProducts] Validating skus with Amazon");

		m_busy = true;
		m_error = RESULT_Ok;
    }
    
    public String[] getPriceList()
    {
    	return m_priceList;
    }
    
    public void purchase(final String item)
    {
    	elLog("[AmazonIAP:purchase] ('" + item + "') called");
    	
		// Busy is set before the request is sent, so a poller never sees false between the call
		// and its callback.
		m_busy = true;
		m_error = RESULT_Ok;

		// The returned request id is converted to a string and discarded; the outcome is delivered
		// only through onPurchaseResponse.
		PurchasingService.purchase(item).toString();
    }
    
    /**
     * Only logs; consumption needs no work here because onPurchaseResponse already reported
     * fulfillment.
     */
    public void consume(String item)
    {
    	elLog("[AmazonIAP::consume] ('" + item + "') called");
    }
    
    /**
     * Only logs; the listener registered in the constructor stays in place.
     */
    public void close()
    {
    	elLog("[AmazonIAP::close] called!");
    }

	/**
	 * Polling accessors: wait for isBusy to be false before trusting getError or either list.
	 */
	public boolean isBusy() { return m_busy; }
	public int getError() { return m_error; }

    /**
     * Debug-level logging under the "elLog" tag with a "Java: " prefix; compiled in or out by
     * s_verbose.
     */
    public static void elLog(String _text)
    {
    	if ( s_verbose )
    	{
    		Log.d("elLog", "Java: " + _text);
    	}
    }
    
    /**
     * Error-level counterpart of elLog, written unconditionally.
     */
    public static void elLogError(String _text)
    {
    	Log.e("elLog", "Java: " + _text);
    }
}
