package com.amazon.device.iap.model;

/** Stand-in for the result an app reports for a receipt through notifyFulfillment. */
public enum FulfillmentResult
{
	FULFILLED,
	UNAVAILABLE
}
