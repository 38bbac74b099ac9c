/*
 * Drives in-app billing through IabHelper with an interface the caller polls. Each operation sets
 * m_busy and m_error and starts its work asynchronously. Its callback or worker thread then stores
 * RESULT_Ok, RESULT_Failed or RESULT_Cancelled and clears m_busy. setActivity() must come before
 * open(), which creates the shared static helper and starts setup. The other operations fail at
 * once when no helper exists. Query results land in m_inventory, m_purchaseList and m_priceList
 * for the getters and for consume(). The host activity forwards purchase results through the
 * static onActivityResult.
 */
package com.lanvavio.engine;

import android.app.Activity;
import android.content.Intent;

import com.lanvavio.Game.Config;

import java.util.Arrays;
import java.util.List;

public class drNetworkIAP
{
	/**
	 * Error codes
	 */
	private static final int RESULT_Ok 			= 0;
	private static final int RESULT_Failed		= 1;
	private static final int RESULT_Cancelled	= 2;
	
	
	/**
	 * Activity we belong to
	 */
	Activity			m_activity;


	/**
	 * State vars
	 */
	static IabHelper	m_helper;
	/**
	 * Written from worker threads and billing callbacks and read through isBusy(). It is true from
	 * the start of an operation until that operation's outcome is stored in m_error.
	 */
	boolean				m_busy;
	int					m_error;
	String[]			m_priceList;			//skuList -> priceList with input/output in the same order
	/**
	 * Owned SKUs from the last successful getPurchases(); a failed query leaves the earlier array
	 * in place.
	 */
	String[]			m_purchaseList;
	/**
	 * getPurchases() clears and refills it, the purchase listener adds to it, and consume() looks
	 * purchases up in it.
	 */
	Inventory			m_inventory;

	
	/**
	 * Constant vars
	 */
	static final int	RC_REQUEST 			= 10001;		// arbitrary code associated with purchase request
	private static final boolean s_verbose	= false;
	
	
	/**
	 * Purpose: Main purchase listener
	 * @return
	 */	
	IabHelper.OnIabPurchaseFinishedListener m_purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
		// Every exit sets m_error before it clears m_busy, so a caller that sees m_busy false
		// reads the final result.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			//check that we haven't been disposed
			if (m_helper == null)
			{
				elLogError("onIabPurchaseFinished called with helper disposed!?");
				m_error 	= RESULT_Failed;
				m_busy		= false;
				return;
			}

			//check if there was a failure
			if (result.isFailure()) 
			{
				// A failure whose response is -1005 is reported as RESULT_Cancelled, and any other
				// failure as RESULT_Failed.
				elLogError("Error purchasing: " + result);

				//check if it was cancelled by the user
				if (result.mResponse == -1005)
					m_error = RESULT_Cancelled;
				else
					m_error = RESULT_Failed;
				m_busy = false;
				return;
			}

			//verify that the payload matches 
			if (!verifyDeveloperPayload(purchase)) 
			{
				elLogError("Error purchasing. Authenticity verification failed.");
				m_error 	= RESULT_Failed;
				m_busy		= false;
				return;
			}

			//check the inventory
			if (m_inventory == null)
			{
				elLogError("No inventory!");

				//just get the inventory from the server
				try
				{
					// Falls back to a blocking query of owned items without store details, on the
					// thread that delivers this callback.
					m_inventory = m_helper.queryInventory(false, null, null);
				} 
				catch (IabException ex)
				{
					elLogError("Failed to query inventory: " + ex.getResult());
					m_error 	= RESULT_Failed;
					m_busy		= false;
					return;
				}
			}

			//add our new purchase to our inventory
			if (m_inventory != null)
			{
				// Stored under the SKU, so a following consume(sku) finds the purchase without
				// another query.
				m_inventory.mPurchaseMap.put(purchase.mSku, purchase);
				elLog("Purchase successful! " + purchase);
			}
			
			//we've succeeded
			m_error = RESULT_Ok;
			m_busy = false;
		}
	};
	

	/**
	 * Purpose: Handles the callback for onActivityResult
	 * @return True if handled by IAB
	 */	
	static public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returns false when no helper exists, so the activity handles the result itself.
		return m_helper != null && m_helper.handleActivityResult(requestCode, resultCode, data);
	}
	
	
	/**
	 * Purpose: Set the activity used for purchases
	 * @return
	 */	
	public void setActivity(Activity _activity)
	{
		m_activity = _activity;
	}
	
	
	/**
	 * Purpose: Open the IAB
	 * @return
	 */	
	public void open()
	{
		// Busy until the setup listener runs; m_error then tells whether the helper can be used.
		m_busy  = true;
		m_error = RESULT_Ok;
		
		//get the public key
		String base64EncodedPublicKey = Config.getOBBPublicKey();
		
		// Create the helper, passing it our context and the public key to verify signatures with
		m_helper = new IabHelper(m_activity, base64EncodedPublicKey);		
		m_helper.enableDebugLogging(true);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		m_helper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
		{
			public void onIabSetupFinished(IabResult result)
			{
				//check if we were successful
				if (!result.isSuccess())
				{
					//fail!
					elLogError("Failed to set up IAB: " + result);
					// Nulling the helper makes every later call fail at once as not open, until
					// open() is called again.
					m_helper	= null;
					m_error		= RESULT_Failed;
				}
				else					
				{				
					//check that we haven't been disposed
					if (m_helper == null)
					{
						// Reached when close() ran while setup was still pending.
						elLogError("onIabSetupFinished called with helper disposed!?");
						m_error 	= RESULT_Failed;
					}
					else
					{
						m_error = RESULT_Ok;
					}
				}
				// Cleared on every outcome, so a caller never waits forever on setup.
				m_busy = false;
			}
		});
	}
	
	
	/**
	 * Purpose: Checks if the player has any purchases
	 * @return
	 */	
	public void getPurchases()
	{
		elLog("getPurchases() called");
		
		//Check that we have been opened
		if (m_helper == null)
		{
			elLogError("IAP not open()ed!");
			m_error = RESULT_Failed;
			m_busy	= false;
			return;
		}
		
		//reset the state before querying
		m_busy  = true;
		m_error = RESULT_Ok;
		// Cleared before the query, so a failed query leaves no stale inventory behind.
		m_inventory	= null;

		//submit request and wait for result
		Thread worker = new Thread(new Runnable()
		{
			// Runs on a new thread because queryInventory blocks on the billing service; results
			// go into fields that the caller polls.
			public void run()
			{
				try
				{
					//get the inventory
					m_inventory = m_helper.queryInventory(false, null, null);

					//convert the purchased list into a string array
					List<String> listSkus	= m_inventory.getAllOwnedSkus();
					// A new array on each call, in the order the inventory lists owned SKUs, and
					// empty when nothing is owned.
					m_purchaseList			= new String[listSkus.size()];
					for (int i = 0; i < listSkus.size(); i++)
						m_purchaseList[i] = listSkus.get(i);

					//succeed
					elLog("getPurchases() complete. Got " + m_purchaseList.length + " items.");
					m_error	= RESULT_Ok;
					m_busy	= false;
				} 
				catch (IabException ex)
				{
					//fail
					elLogError("Failed to query inventory: " + ex.getResult());
					m_error	= RESULT_Failed;
					m_busy	= false;
				}
			}
		});
		worker.start();
	}
	
	
	/**
	 * Output the list from getPurchases(), might be null!
	 * @return
	 */	
	public String[] getPurchaseList()
	{
		//done
		return m_purchaseList;
	}
	
	
	/**
	 * Query the google play store for pricing details
	 * @return
	 */	
	public void getProducts(String[] skus)
	{
		elLog("getProducts() called");
		
		//Check that we have been opened
		if (m_helper == null)
		{
			elLogError("IAP not open()ed!");
			m_error = RESULT_Failed;
			m_busy	= false;
			return;
		}
		
		//parse the skus into a string array for passing to the networking thread
		m_busy  	= true;
		m_error		= RESULT_Ok;
		final String[] itemArray= skus;
		// itemList is a List view over the same array and feeds the detail query; itemArray keeps
		// the caller's order for the price array.
		final List<String> itemList	= Arrays.asList(skus);

		//submit request and wait for result
		Thread worker = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					//get the inventory
					Inventory inv = m_helper.queryInventory(true, itemList, null);

					//convert it to a list of prices
					m_priceList = new String[itemArray.length];
					int numFound = 0;
					for (int i = 0; i < itemArray.length; i++)
					{
						// m_priceList[i] matches skus[i], and an SKU the store doesn't return gets
						// an empty string. Example: skus {a, b} with only b found gives {"", price
						// of b}.
						SkuDetails item = inv.getSkuDetails(itemArray[i]);
						if (item == null)
						{
							m_priceList[i] = "";
							continue;
						}
						else
						{
							m_priceList[i] = item.getPrice();
							numFound++;
						}
					}

					//succeed
					elLog("getProducts() complete. Got " + numFound + " items from the store.");
					m_error	= RESULT_Ok;
					m_busy	= false;
				} 
				catch (IabException ex)
				{
					//fail
					elLogError("Failed to query inventory: " + ex.getResult());
					m_error	= RESULT_Failed;
					m_busy	= false;
				}
			}
		});
		worker.start();
	}
	
	
	/**
	 * Output the list from getProducts(), might be null!
	 * @return
	 */	
	public String[] getPriceList()
	{
		//done
		return m_priceList;
	}
	

	/**
	 * Purchase a certain item
	 * @param sku: Item to purchase
	 * @return
	 */	
	public void purchase(String sku)
	{
		elLog("purchase('" + sku + "') called");
		
		//Check that we have been opened
		if (m_helper == null)
		{
			elLogError("IAP not open()ed!");
			m_error = RESULT_Failed;
			m_busy	= false;
			return;
		}

		m_busy = true;
		m_error = RESULT_Ok;
		// Returns at once. The store screen runs in m_activity, and the outcome arrives through
		// onActivityResult and m_purchaseFinishedListener, which clears m_busy.
		m_helper.launchPurchaseFlow(m_activity, sku, RC_REQUEST, m_purchaseFinishedListener, generateDeveloperPayload());

		//get response listed in m_purchaseFinishedListener
	}

	
	/**
	 * Purpose: Will generate the payload
	 * @return
	 */	
	public String generateDeveloperPayload()
	{
		return "Sample Studio";
	}
	
	
	/**
	 * Purpose: Verification if required
	 * @return
	 */
	boolean verifyDeveloperPayload(Purchase p)
	{
		//the payload is not checked, every purchase is accepted
		return true;
	}
	
	/**
	 * Purpose: Consume the product
	 * @return 
	 */	
	public void consume(final String sku)
	{
		elLog("consume('" + sku + "') called");
		
		//Check that we have been opened
		if (m_helper == null)
		{
			elLogError("IAP not open()ed!");
			m_error = RESULT_Failed;
			m_busy	= false;
			return;
		}

		//check that the SKU can be consumed. If it is, remove it from the inventory
		m_busy  = true;
		m_error = RESULT_Ok;
		// Only purchases already in m_inventory can be consumed, so getPurchases() or a purchase
		// must have filled it first.
		final Purchase p = m_inventory.getPurchase(sku);
		if (p == null)
		{
			elLogError("User does not have item '" + sku + "' to consume.");
			m_error	= RESULT_Failed;
			m_busy	= false;
		}					
		else
		{
			//submit request and wait for result
			Thread worker = new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						//consume the purchase
						m_helper.consume(p);
						// The item is removed locally only after the store confirms, so a failed
						// consume keeps it listed.
						m_inventory.erasePurchase(p.mSku);

						//succeed
						elLog("Consume successful!");
						m_error	= RESULT_Ok;
						m_busy	= false;
					} 
					catch (IabException ex)
					{
						//fail
						elLogError("Failed to consume item: " + ex.getResult());
						m_error	= RESULT_Failed;
						m_busy	= false;
					}
				}
			});
			worker.start();
		}
	}		
	
	/**
	 * Purpose: Close the IAB
	 * @return
	 */	
	public void close()
	{
		elLog("drNetworkIAP::close(Java) called!");

		//Close the billing client
		if (m_helper != null)
		{
			// m_helper is static, so disposing it here affects every instance, and all later
			// operations fail until open() runs again.
			m_helper.dispose();
			m_helper = null;
			elLog("IAP helper disposed.");
		}

		elLog("drNetworkIAP::close(Java) complete!");
	}

	
	/**
	 * Purpose: Are we busy
	 * @return
	 */
	public boolean isBusy()
	{
		// Poll this after each operation; m_error holds that operation's outcome only once this
		// returns false.
		return m_busy;
	}


	/**
	 * Purpose: Get the last error
	 * @return
	 */
	public int getError()
	{
		return m_error;
	}
	

	/**
	 * Purpose: elLog (logging disabled)
	 * @param
	 */
	public static void elLog( String _text)
	{
	}
	
	/**
	 * Purpose: elLogError (logging disabled)
	 * @param
	 */
	public static void elLogError( String _text)
	{
	}
}
