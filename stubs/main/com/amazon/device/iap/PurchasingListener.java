package com.amazon.device.iap;

import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;

/** Stand-in for the listener that receives the Amazon store's answers. */
public interface PurchasingListener
{
	void onUserDataResponse(UserDataResponse _response);
	void onProductDataResponse(ProductDataResponse _response);
	void onPurchaseResponse(PurchaseResponse _response);
	void onPurchaseUpdatesResponse(PurchaseUpdatesResponse _response);
}
