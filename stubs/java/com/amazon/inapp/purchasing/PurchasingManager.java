package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Set;

/**
 * Stand-in for the Amazon in-app purchasing SDK and store (not served), which answers unpaid:
 * no user is signed in to the store, it sells no SKU, and every purchase fails. Each request
 * returns its id and is answered through the registered observer on the main looper.
 */
public final class PurchasingManager {
    private static BasePurchasingObserver sObserver;
    private static int sNextRequestId;

    public static void registerObserver(BasePurchasingObserver observer) {
        sObserver = observer;
        deliver(new Runnable() {
            public void run() {
                sObserver.onSdkAvailable(false);
            }
        });
    }

    public static String initiateGetUserIdRequest() {
        final String requestId = nextRequestId();
        deliver(new Runnable() {
            public void run() {
                sObserver.onGetUserIdResponse(new GetUserIdResponse(GetUserIdResponse.GetUserIdRequestStatus.FAILED, null));
            }
        });
        return requestId;
    }

    public static String initiateItemDataRequest(Set<String> skus) {
        final String requestId = nextRequestId();
        deliver(new Runnable() {
            public void run() {
                sObserver.onItemDataResponse(new ItemDataResponse(requestId,
                        ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS, new HashMap<String, Item>()));
            }
        });
        return requestId;
    }

    public static String initiatePurchaseRequest(String sku) {
        final String requestId = nextRequestId();
        deliver(new Runnable() {
            public void run() {
                sObserver.onPurchaseResponse(new PurchaseResponse(requestId, PurchaseResponse.PurchaseRequestStatus.FAILED));
            }
        });
        return requestId;
    }

    private static synchronized String nextRequestId() {
        return "amzn-request-" + ++sNextRequestId;
    }

    private static void deliver(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
