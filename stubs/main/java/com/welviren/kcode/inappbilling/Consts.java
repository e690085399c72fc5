// Stand-in for the store's in-app billing (Market Billing v1 service classes): written for this project from its callers.
package com.welviren.kcode.inappbilling;

public class Consts {

	/** The state of a purchase as reported to PurchaseObserver.onPurchaseStateChange. */
	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED
	}

	/** The answer to a billing request. */
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED
	}
}
