package com.amazon.inapp.purchasing;

import android.content.Context;

/** Stand-in for the Amazon in-app purchasing SDK (not served): the observer's callbacks. */
public abstract class BasePurchasingObserver {
    protected BasePurchasingObserver(Context context) {
    }

    public void onSdkAvailable(boolean isSandboxMode) {
    }

    public void onGetUserIdResponse(GetUserIdResponse response) {
    }

    public void onItemDataResponse(ItemDataResponse response) {
    }

    public void onPurchaseResponse(PurchaseResponse response) {
    }

    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
    }
}
