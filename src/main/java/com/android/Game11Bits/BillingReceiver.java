package com.android.Game11Bits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/*
 * Receives the Market's broadcasts and hands each one to BillingService as
 * its handleCommand reads it: RESPONSE_CODE and PURCHASE_STATE_CHANGED with
 * their extras, IN_APP_NOTIFY as GET_PURCHASE_INFORMATION for its
 * notification_id.
 */
public class BillingReceiver extends BroadcastReceiver {

	private static final String TAG = "BillingReceiver";

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		Log.i(TAG, "onReceive() action: " + action);

		final Intent command = new Intent(intent).setClass(context, BillingService.class);
		if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action))
			command.setAction("com.example.subscriptions.GET_PURCHASE_INFORMATION");
		context.startService(command);
	}
}
