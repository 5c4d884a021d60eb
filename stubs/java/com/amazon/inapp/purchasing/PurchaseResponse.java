/*
 * Returns the request id and status it was built with.
 */
package com.amazon.inapp.purchasing;

/** Stand-in for the Amazon in-app purchasing SDK (not served). */
public class PurchaseResponse {
    public enum PurchaseRequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED }

    private final String mRequestId;
    private final PurchaseRequestStatus mStatus;

    public PurchaseResponse(String requestId, PurchaseRequestStatus status) {
        mRequestId = requestId;
        mStatus = status;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public PurchaseRequestStatus getPurchaseRequestStatus() {
        return mStatus;
    }
}
