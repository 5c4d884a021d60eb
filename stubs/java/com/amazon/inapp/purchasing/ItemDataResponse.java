/*
 * Returns the request id, status and item map passed to its constructor.
 */
package com.amazon.inapp.purchasing;

import java.util.Map;

/** Stand-in for the Amazon in-app purchasing SDK (not served). */
public class ItemDataResponse {
    public enum ItemDataRequestStatus { SUCCESSFUL, SUCCESSFUL_WITH_UNAVAILABLE_SKUS, FAILED }

    private final String mRequestId;
    private final ItemDataRequestStatus mStatus;
    private final Map<String, Item> mItemData;

    public ItemDataResponse(String requestId, ItemDataRequestStatus status, Map<String, Item> itemData) {
        mRequestId = requestId;
        mStatus = status;
        mItemData = itemData;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public ItemDataRequestStatus getItemDataRequestStatus() {
        return mStatus;
    }

    public Map<String, Item> getItemData() {
        return mItemData;
    }
}
