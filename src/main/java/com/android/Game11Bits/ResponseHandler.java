package com.android.Game11Bits;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Forwards billing responses to the currently registered purchase observer.
 */
public class ResponseHandler {
  private static final String TAG = "ResponseHandler";

  // Only one observer at a time receives the responses.
  private static PurchaseObserver sPurchaseObserver;

  /**
   * Registers an observer so that it can be updated.
   * 
   * @param observer
   */
  public static synchronized void register(PurchaseObserver observer) {
    Log.w("ResponseHandler", "register purchase observer");
    if(observer == null)
    	Log.w("ResponseHandler", "[!!!] REGISTERING NULL OBSERVER!");
    sPurchaseObserver = observer;
  }

  /**
   * Unregisters the current observer so that it will not be updated.
   * 
   * @param observer
   */
  public static synchronized void unregister(PurchaseObserver observer) {
    Log.w("ResponseHandler", "unregister purchase observer (null)");
    sPurchaseObserver = null;
  }

  /**
   * Passes the billing support state to the observer.
   * 
   * @param supported
   * @param type
   */
  public static void checkBillingSupportedResponse(boolean supported, String type) {
    if (sPurchaseObserver != null) {
      sPurchaseObserver.onBillingSupported(supported, type);
    }
  }

  /**
   * Asks the observer to start the buy page activity.
   * 
   * @param pendingIntent
   * @param purchaseIntent
   */
  public static void buyPageIntentResponse(PendingIntent pendingIntent, Intent purchaseIntent) {
    if (sPurchaseObserver == null) {
      Log.d(TAG, "UI is not running");
    } else {
      Log.w("ResponseHandler", "buyPageIntentResponse");
      sPurchaseObserver.startBuyPageActivity(pendingIntent, purchaseIntent);
    }
  }

  /**
   * Notifies the observer about a changed purchase state on a new thread.
   * 
   * @param context
   * @param purchaseState
   *          Purchased, Canceled, Refunded
   * @param productId
   * @param orderId
   * @param purchaseTime
   *          time of purchase
   * @param developerPayload
   */
  public static void purchaseResponse(final Context context, final Consts.PurchaseState purchaseState, final String productId, final String orderId, final long purchaseTime, final String developerPayload) {
    new Thread(new Runnable() {
      public void run() {
    	  Log.w("ResponseHandler", "purchaseResponse run thread");
        if (sPurchaseObserver != null) {
          Log.w("ResponseHandler", "purchaseResponse run thread - observer not null");
          sPurchaseObserver.postPurchaseStateChange(purchaseState, productId, 1, purchaseTime, developerPayload);
        }
      }
    }).start();
  }

  /**
   * Passes the response code of a purchase request to the observer.
   * 
   * @param context
   * @param request
   * @param responseCode
   */
  public static void responseCodeReceived(Context context, BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
	  Log.w("ResponseHandler", "responseCodeReceived [1]");
    if (sPurchaseObserver != null) {
    	Log.w("ResponseHandler", "responseCodeReceived [1] - observer is not null");
      sPurchaseObserver.onRequestPurchaseResponse(request, responseCode);
    }
  }

  public static void responseCodeReceived(Context context, BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
	  Log.w("ResponseHandler", "responseCodeReceived [2]");
	    if (sPurchaseObserver != null) {
	    	Log.w("ResponseHandler", "responseCodeReceived [2] - observer is not null");
	      sPurchaseObserver.onRestoreTransactionsResponse(request, responseCode);
	    }
	  }
}
