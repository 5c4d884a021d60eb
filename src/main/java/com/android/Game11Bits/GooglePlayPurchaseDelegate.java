/*
 * Implements PurchaseDelegate on top of a BillingService and a PurchaseObserver registered with
 * ResponseHandler. Purchases, restores and confirmations are forwarded to the billing service. Of
 * the observer's callbacks, only a failed purchase response reaches native code; the rest just
 * log.
 */
package com.android.Game11Bits;

import android.os.Handler;
import android.util.Log;

public class GooglePlayPurchaseDelegate implements PurchaseDelegate {

	GameActivity mActivity = null;

	private MainPurchaseObserver mPurchaseObserver;
	private Handler mHandler;

	private BillingService mBillingService;

	private class MainPurchaseObserver extends PurchaseObserver {
		public MainPurchaseObserver(GameActivity activity, Handler handler) {
			super(activity, handler);
		}

		@Override
		public void onBillingSupported(boolean supported, String type) {
			Log.w("GooglePlayPurchaseDelegate", "Billing supported");
		}
		
		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload) {
			Log.w("GooglePlayPurchaseDelegate", "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);
		}
		
		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
			Log.w("GooglePlayPurchaseDelegate", "onRequestPurchaseResponse() " + request.mProductId + ": " + responseCode);
			
			// Any response code other than RESULT_OK queues the product as not purchased, passing
			// the product id for both the package and product arguments.
			if( responseCode != Consts.ResponseCode.RESULT_OK ) {
				GameLib.addItemToInAppValidationQueue( request.mProductId, request.mProductId, false );
			}
		}

		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
			Log.w("GooglePlayPurchaseDelegate", "completed RestoreTransactions request");
		}
	}
	
	public GooglePlayPurchaseDelegate( GameActivity activity ) {
		mActivity = activity;
		// new Handler() binds to the constructing thread's Looper, so this object must be built on
		// a thread that has one, such as the UI thread.
		mHandler = new Handler();
		mPurchaseObserver = new MainPurchaseObserver(mActivity, mHandler);
		mBillingService = new BillingService();
		mBillingService.setContext(mActivity);
		
		// The observer is registered here and again in onStart, then removed in onStop, so
		// purchase callbacks reach it only while it is registered.
		ResponseHandler.register(mPurchaseObserver);
		
		// Missing billing or subscription support is only logged; construction still completes.
		if (!mBillingService.checkBillingSupported()) {
			Log.w("GameGooglePlayPurchaseDelegateActivity", "!!! BILLING NOT SUPPORTED!");
		}
		if (!mBillingService.checkBillingSupported("subs")) {
			Log.w("GooglePlayPurchaseDelegate", "!!! SUBSCRIPTIONS NOT SUPPORTED!");
		}
	}

	@Override
	public boolean isProductInfoReady() {
		return true;
	}

	@Override
	public void downloadProductInfo(String[] ids) {

	}

	@Override
	public String getProductPrice(String prd_id) {
		return null;
	}

	@Override
	public String getDefaultCurrency() {
		return "$";
	}

	@Override
	public boolean areInAppPurchasesAvailable() {
		Log.w("GooglePlayPurchaseDelegate", "areInAppPurchasesAvailable");
		return mBillingService.checkBillingSupported();
	}

	@Override
	public boolean requestPurchase(String prd_id) {
		Log.w("GooglePlayPurchaseDelegate", "requestPurchase");
		// Only the product id is given; the other two arguments are passed as null.
		return mBillingService.requestPurchase(prd_id, null, null);
	}

	@Override
	public void restoreTransactions() {
		Log.w("GameActivity", "restoreTransactions");
		mBillingService.restoreTransactions();
	}

	@Override
	public synchronized void confirmPurchase(String notif_id) {
		Log.w("GooglePlayPurchaseDelegate", "purchaseNotificationId");
		// The single notification id is wrapped in a one-element array, because
		// confirmNotifications takes a list.
		String[] arr = {notif_id};
		mBillingService.confirmNotifications(-1, arr);
	}

	@Override
	public void onStart() {
		ResponseHandler.register(mPurchaseObserver);
	}

	@Override
	public void onResume() {

	}

	@Override
	public void onStop() {
		ResponseHandler.unregister(mPurchaseObserver);
	}

	@Override
	public void onDestroy() {
		mBillingService.unbind();
	}

}
