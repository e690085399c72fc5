// Stand-in for the store's in-app billing (Market Billing v1 service classes): written for this project from its callers.
package com.welviren.kcode.inappbilling;

/**
 * Hands billing answers to the one registered PurchaseObserver, on its Handler.
 */
public class ResponseHandler {

	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		if (sPurchaseObserver == observer) {
			sPurchaseObserver = null;
		}
	}

	static synchronized void checkBillingSupportedResponse(final boolean supported) {
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					observer.onBillingSupported(supported);
				}
			});
		}
	}

	/**
	 * For tests only: nothing in the app or the stand-in calls it. Delivers a purchase state
	 * change to the registered observer, on its Handler. Returns false when no observer is
	 * registered.
	 */
	public static synchronized boolean purchaseResponse(final Consts.PurchaseState purchaseState,
			final String productId, final int quantity, final long purchaseTime,
			final String developerPayload) {
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer == null) {
			return false;
		}
		observer.post(new Runnable() {
			public void run() {
				observer.onPurchaseStateChange(purchaseState, productId, quantity, purchaseTime,
						developerPayload);
			}
		});
		return true;
	}
}
