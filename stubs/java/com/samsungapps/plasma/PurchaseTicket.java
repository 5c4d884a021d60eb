package com.samsungapps.plasma;

/** Stand-in for the Samsung Apps in-app purchase SDK (not served): a started purchase. */
public class PurchaseTicket {
    private final String mItemId;

    public PurchaseTicket(String itemId) {
        mItemId = itemId;
    }

    public String getItemId() {
        return mItemId;
    }
}
