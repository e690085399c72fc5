// Stand-in for the store's in-app billing (Market Billing v1 service classes): written for this project from its callers.
package com.welviren.kcode.inappbilling;

import android.content.Context;

/**
 * Answers as a device without the store's billing: billing is not supported, no purchase
 * request is sent and nothing is ever bought.
 */
public class BillingService {

	/** A purchase request, as passed to PurchaseObserver.onRequestPurchaseResponse. */
	public static class RequestPurchase {
		public String mProductId;
	}

	/** A restore-transactions request, as passed to PurchaseObserver.onRestoreTransactionsResponse. */
	public static class RestoreTransactions {
	}

	/** Nothing to bind to: there is no billing service on this device. */
	public void setContext(Context context) {
	}

	/**
	 * Reports to the registered observer that billing is not supported, and returns false.
	 */
	public boolean checkBillingSupported() {
		ResponseHandler.checkBillingSupportedResponse(false);
		return false;
	}

	/**
	 * Sends no request (there is no billing on this device) and returns false.
	 */
	public boolean requestPurchase(String productId, String developerPayload) {
		return false;
	}
}
