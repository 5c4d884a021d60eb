/*
 * Base class for a billing observer that is bound to one activity and one handler. Subclasses
 * implement the four response callbacks. startBuyPageActivity launches the buy page's pending
 * intent from the activity, and postPurchaseStateChange moves a state change onto the handler's
 * thread before onPurchaseStateChange runs.
 */
package com.android.Game11Bits;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

/**
 * Receives the billing responses that ResponseHandler forwards. Purchase state changes arrive on
 * another thread and are posted through the handler.
 */
public abstract class PurchaseObserver {
	private final Activity mActivity;
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported, String type);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode);

	/** Starts the buy page from the activity. */
	void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
		try {
			// The flags mask, flag values and extra flags are all 0, so the sender's own flags
			// stay as they are. A failed send is only logged, and the caller is not told.
			mActivity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			Log.e("PurchaseObserver", "error starting buy page", e);
		}
	}

	void postPurchaseStateChange(final Consts.PurchaseState purchaseState, final String itemId, final int quantity, final long purchaseTime, final String developerPayload) {
		// The parameters are final so the runnable can capture them. The callback runs later on
		// the handler's looper, not on the thread that posted it.
		mHandler.post(new Runnable() {
			public void run() {
				onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
			}
		});
	}
}
