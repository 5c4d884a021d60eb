package com.android.vending.billing;

import android.os.Bundle;

/** The Market billing interface that BillingService binds to. */
interface IMarketBillingService {
    /** Takes a request bundle (BILLING_REQUEST, API_VERSION, PACKAGE_NAME, ...) and answers one. */
    Bundle sendBillingRequest(in Bundle bundle);
}
