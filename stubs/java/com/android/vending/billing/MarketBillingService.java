package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the Play Store's billing service (not served), which answers unpaid. It answers
 * CHECK_BILLING_SUPPORTED with RESULT_OK; REQUEST_PURCHASE with a buy page and a request id, then
 * RESULT_USER_CANCELED for that request, broadcast to the app's package; every other request
 * with a request id and RESULT_OK.
 */
public class MarketBillingService extends IMarketBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;

    private final Context mContext;
    private long mNextRequestId;

    public MarketBillingService(Context context) {
        mContext = context;
    }

    @Override
    public Bundle sendBillingRequest(Bundle request) {
        String method = request.getString("BILLING_REQUEST");
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", RESULT_OK);
        if ("CHECK_BILLING_SUPPORTED".equals(method))
            return response;
        long requestId = ++mNextRequestId;
        response.putLong("REQUEST_ID", requestId);
        if ("REQUEST_PURCHASE".equals(method)) {
            Intent buyPage = new Intent("com.android.vending.billing.PURCHASE").putExtra("ITEM_ID", request.getString("ITEM_ID"));
            response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(mContext, (int) requestId, buyPage, PendingIntent.FLAG_IMMUTABLE));
            mContext.sendBroadcast(new Intent("com.android.vending.billing.RESPONSE_CODE").setPackage(request.getString("PACKAGE_NAME"))
                    .putExtra("request_id", requestId).putExtra("response_code", RESULT_USER_CANCELED));
        }
        return response;
    }
}
