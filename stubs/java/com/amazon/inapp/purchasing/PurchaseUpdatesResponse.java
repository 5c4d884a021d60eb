package com.amazon.inapp.purchasing;

/** Stand-in for the Amazon in-app purchasing SDK (not served); the app reads nothing of it. */
public class PurchaseUpdatesResponse {
}
