/*
 * Adapts the mm.purchasesdk Purchase singleton to the game's PurchaseDelegate interface. The
 * constructor sets the app credentials and initializes the SDK with a MainPurchaseListener, whose
 * onInitFinish callback marks the SDK as available. requestPurchase looks up the payment code
 * registered for a product and posts a PurchaseRunner to the UI thread. The runner places the
 * order and records its transaction ID against the product. When onBillingFinish reports a result,
 * that record maps the trade ID back to the product for GameLib's validation queue, and
 * confirmPurchase later drops the record by the same ID.
 */
package com.android.Game11Bits;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

public class ChinaMobilePurchaseDelegate implements PurchaseDelegate {

    private Purchase mPurchase;
    /** Current settings for product x payment code mapping. */
    private Map<String, String> mProductPurchaseCodes;
    /**
     * Created only when Purchase.getInstance() returns an instance; it also holds the
     * transaction-to-product records that PurchaseRunner fills and onBillingFinish reads.
     */
    private MainPurchaseListener mPurchaseListener;
    GameActivity mActivity = null;

    /** Creates purchase delegate.
     *
     * @param activity
     */
    public ChinaMobilePurchaseDelegate (GameActivity activity, String appId, String appKey) {
        mActivity = activity;
        mProductPurchaseCodes = new HashMap<String, String>();
        mPurchase = Purchase.getInstance();
        if (null != mPurchase) {
            mPurchase.setAppInfo(appId, appKey);
            mPurchaseListener = new MainPurchaseListener(mActivity);
            mPurchase.init(mActivity, mPurchaseListener);
        }
    }

    public void onStart () {
    }

    public void onResume () {
    }

    public void onStop () {
    }

    public void onDestroy () {
    }

    /** Registers product x payment code mapping.
     * @param productId Product identifier.
     * @param paymentCode Payment code.
     */
    public void registerProductPurchaseCode (String productId, String paymentCode) {
        // A second registration for the same product replaces the earlier payment code.
        mProductPurchaseCodes.put(productId, paymentCode);
    }

    @Override
    public boolean isProductInfoReady () {
        // Always reports ready, because no product data is fetched here: getProductPrice returns
        // null and downloadProductInfo does nothing.
        return true;
    }

    @Override
    public String getProductPrice (String productId) {
        return null;
    }

    @Override
    public String getDefaultCurrency () {
        return "\u00a5\0";
    }

    @Override
    public void downloadProductInfo (String[] productIds) {
    }

    @Override
    public boolean areInAppPurchasesAvailable () {
        Log.w("ChinaMobilePurchaseDelegate", "areInAppPurchasesAvailable");
        // Stays false until the SDK's first onInitFinish callback, then stays true.
        return mPurchaseListener.isSDKAvailable();
    }

    @Override
    public boolean requestPurchase (String productId) {
        Log.w("ChinaMobilePurchaseDelegate", "requestPurchase " + productId + " " + mProductPurchaseCodes.get(productId));
        // Returns true as soon as the order is queued on the UI thread, so true does not mean the
        // purchase went through; the outcome arrives later in onBillingFinish. A product with no
        // registered payment code, or no SDK instance, returns false and nothing is ordered.
        boolean success = false;
        if (null != mPurchase) {
            // need to start order in ui thread
            if (mProductPurchaseCodes.containsKey(productId)) {
                success = true;
                PurchaseRunner runner = new PurchaseRunner(mActivity, mPurchaseListener, productId, mProductPurchaseCodes.get(productId));
                mActivity.runOnUiThread(runner);
            }
        }
        return success;
    }

    @Override
    public void restoreTransactions () {
        Log.w("GameActivity", "restoreTransactions");
    }

    @Override
    public synchronized void confirmPurchase(String notificationId) {
        Log.w("ChinaMobilePurchaseDelegate", "confirmPurchase");
        // The notification ID passed in here is the trade ID that onBillingFinish put on the
        // validation queue, so this ends tracking of that order.
        mPurchaseListener.removePurchaseRequest(notificationId);
    }

    /** Runner to start order. */
    private class PurchaseRunner implements Runnable {
        GameActivity mActivity;
        String mItemId;
        String mPayCode;
        MainPurchaseListener mListener;

        public PurchaseRunner(GameActivity activity, MainPurchaseListener listener,
                String itemId, String payCode) {
            mListener = listener;
            mItemId = itemId;
            mPayCode = payCode;
            mActivity = activity;
        }

        @Override
        public void run() {
            // The returned transaction ID is the key that onBillingFinish later matches against
            // the "TradeID" entry of its result map.
            String transcationId = Purchase.getInstance().order(mActivity, mPayCode, mListener);
            Log.w("ChinaMobilePurchaseDelegate", "requestPurchase Transaction ID:" + transcationId);
            mListener.registerPurchaseRequest(transcationId, mItemId);
        }
    }

    /** Listener for listening callbacks of processes. */
    private class MainPurchaseListener implements OnPurchaseListener {
        private final String TAG = "ChinaMobilePurchaseListener";
        GameActivity mActivity;
        boolean sdkAvailable;
        /**
         * Maps SDK transaction IDs to product IDs; registering the same transaction ID again
         * overwrites its product.
         */
        Map<String, String> mPurchaseRequests;

        public MainPurchaseListener(GameActivity activity) {
            mActivity = activity;
            sdkAvailable = false;
            mPurchaseRequests = new HashMap<String, String>();
        }

        public void registerPurchaseRequest(String akcodeId, String itemId) {
            mPurchaseRequests.put(akcodeId, itemId);
        }

        public synchronized void removePurchaseRequest(String akcodeId) {
            mPurchaseRequests.remove(akcodeId);
        }

        @Override
        public void onAfterApply() {
        }

        @Override
        public void onAfterDownload() {
        }

        @Override
        public void onBeforeApply() {
        }

        @Override
        public void onBeforeDownload() {
        }

        @Override
        public void onBillingFinish(int code, HashMap arg1) {
            Log.w(TAG, "billing finish, status code = " + code);
            String result = "Order: Order";
            String leftday = null;
            // Only codes 102 and 104 take the success path; every other code goes to the failure
            // branch.
            if (code == 102 || code == 104) {
                // purchase succeeded
                if (null != arg1) {
                    leftday = (String) arg1.get("LeftDay");
                    String out_ordertransnumber = (String) arg1.get("OrderId");
                    String payCode = (String) arg1.get("Paycode");
                    String tradeID = (String) arg1.get("TradeID");
                    // A trade ID that PurchaseRunner never registered is only logged, and nothing
                    // is queued for it.
                    if (mPurchaseRequests.containsKey(tradeID)) {
                        GameLib.addItemToInAppValidationQueue(mPurchaseRequests.get(tradeID), tradeID, true);
                    }
                    result = "Order results:" + Purchase.getReason(code);
                }
            } else {
                // transaction failed
                result = "Order results:" + Purchase.getReason(code);
                // A failure carries no known product, so a blank product and ID are queued with a
                // false flag.
                GameLib.addItemToInAppValidationQueue(" ", " ", false);
            } 
            Log.w(TAG, result);
        }

        @Override
        public void onInitFinish(int initResult) {
            Log.w(TAG, "Init finish, status code = " + Purchase.getDescription(initResult));
            Log.w(TAG, "Init finish, status code = " + Purchase.getReason(initResult));
            // Availability is set whatever initResult reports.
            sdkAvailable = true;
        }

        @Override
        public void onQueryFinish(int code, HashMap arg1) {
        }

        boolean isSDKAvailable() {
            return sdkAvailable;
        }
    }
}
