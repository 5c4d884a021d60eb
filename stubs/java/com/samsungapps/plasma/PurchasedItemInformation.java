package com.samsungapps.plasma;

/** Stand-in for the Samsung Apps in-app purchase SDK (not served); the app reads nothing of it. */
public class PurchasedItemInformation {
}
