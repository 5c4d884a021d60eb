package com.samsungapps.plasma;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Stand-in for the Samsung Apps in-app purchase SDK and store (not served), which answers unpaid:
 * item lists come back with no items and purchases with an error code, on the main looper.
 */
public class Plasma {
    public static final int STATUS_CODE_SUCCESS = 0;
    public static final int STATUS_CODE_PURCHASE_UNAVAILABLE = 1;

    private PlasmaListener mListener;

    public Plasma(String itemGroupId, Activity activity) {
    }

    public void setDeveloperFlag(int flag) {
    }

    public void setShowProgressDialog(boolean show) {
    }

    public void setPlasmaListener(PlasmaListener listener) {
        mListener = listener;
    }

    public boolean requestItemInformationList(final int transactionId, int startNumber, int endNumber) {
        deliver(new Runnable() {
            public void run() {
                mListener.onItemInformationListReceived(transactionId, STATUS_CODE_SUCCESS, new ArrayList<ItemInformation>());
            }
        });
        return true;
    }

    public boolean requestPurchaseItem(final int transactionId, String itemId) {
        deliver(new Runnable() {
            public void run() {
                mListener.onPurchaseItemFinished(transactionId, STATUS_CODE_PURCHASE_UNAVAILABLE, null);
            }
        });
        return true;
    }

    private static void deliver(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
