package com.samsungapps.plasma;

import java.util.ArrayList;

/** Stand-in for the Samsung Apps in-app purchase SDK (not served). */
public interface PlasmaListener {
    void onItemInformationListReceived(int transactionId, int statusCode, ArrayList<ItemInformation> items);
    void onPurchasedItemInformationListReceived(int transactionId, int statusCode, ArrayList<PurchasedItemInformation> items);
    void onPurchaseItemInitialized(int transactionId, int statusCode, PurchaseTicket ticket);
    void onPurchaseItemFinished(int transactionId, int statusCode, PurchasedItemInformation item);
}
