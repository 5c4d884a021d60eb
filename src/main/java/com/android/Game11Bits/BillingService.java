package com.android.Game11Bits;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/*
 * This class handles service requests delivered as intents and communicates
 * those requests to the Android Market billing service. Responses from the
 * Market arrive back as intents and are dispatched to the ResponseHandler.
 */
public class BillingService extends Service implements ServiceConnection {

	private static final String TAG = "BillingService";

	/** The service connection to the remote MarketBillingService. */
	private static IMarketBillingService mService;

	/** The list of requests that are pending while we connect to the Service. */
	private static LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();

	/**
	 * The list of requests that have been sent but for which we have not yet
	 * received a response code from Market.
	 */
	private static HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();

	/**
	 * Attaches the given context as the base context of this service.
	 * 
	 * @param context
	 */
	public void setContext(final Context context) {
		this.attachBaseContext(context);
	}

	/**
	 * The Android service protocol.
	 */
	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	/**
	 * The Android start protocol for this Service. The command carried by the
	 * intent is handled directly; the startId is kept with the resulting
	 * request so the service can be stopped once all pending requests are done.
	 */
	@Override
	public void onStart(final Intent intent, final int startId) {
		if (intent != null)
			handleCommand(intent, startId);
	}

	/**
	 * This is the main body of onStart(). Dispatches the intent's action to
	 * the matching billing request.
	 */
	public void handleCommand(final Intent intent, final int startId) {
		final String action = intent.getAction();
		Log.i(TAG, "handleCommand() action: " + action);

		if ("com.example.subscriptions.CONFIRM_NOTIFICATION".equals(action)) {
			confirmNotifications(startId, intent.getStringArrayExtra("notification_id"));
		} else if ("com.example.subscriptions.GET_PURCHASE_INFORMATION".equals(action)) {
			getPurchaseInformation(startId, new String[] { intent.getStringExtra("notification_id") });
		} else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
			purchaseStateChanged(startId, intent.getStringExtra("inapp_signed_data"), intent.getStringExtra("inapp_signature"));
		} else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
			checkResponseCode(intent.getLongExtra("request_id", -1), Consts.ResponseCode.valueOf(intent.getIntExtra("response_code",
					Consts.ResponseCode.RESULT_ERROR.ordinal())));
		}
	}

	/**
	 * Binds to the MarketBillingService and returns true if the bind succeeded.
	 * 
	 * @return true if the bind succeeded; false otherwise
	 */
	private boolean bindToMarketBillingService() {
		try {
			Log.i(TAG, "binding to Market billing service");
			final boolean bindResult = bindService(new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"), this, Context.BIND_AUTO_CREATE);

			if (bindResult)
				return true;
			Log.e(TAG, "Could not bind to service.");
		} catch (final SecurityException e) {
			Log.e(TAG, "Security exception: " + e);
		}
		return false;
	}

	/**
	 * Checks if in-app billing is supported.
	 * 
	 * @return true if the request was run or queued; false otherwise
	 */
	@Deprecated
	public boolean checkBillingSupported() {
		return new CheckBillingSupported().runRequest();
	}

	/**
	 * Checks if in-app billing is supported.
	 * 
	 * @param itemType
	 *            a String indicating the item type
	 * @return true if the request was run or queued; false otherwise
	 */
	public boolean checkBillingSupported(final String itemType) {
		return new CheckBillingSupported(itemType).runRequest();
	}

	/**
	 * Requests that the given item be purchased.
	 * 
	 * @param itemId
	 *            the ID of the item that should be purchased
	 * @param type
	 *            the item type
	 * @param developerPayload
	 *            optionally provide a String that you can pass to your server
	 *            or null
	 * @return true if there were no errors
	 */
	public boolean requestPurchase(final String itemId, final String type, final String developerPayload) {
		return new RequestPurchase(itemId, type, developerPayload).runRequest();
	}

	/**
	 * Requests transaction information from Android Market for all of the
	 * application's past purchases and refunds.
	 * 
	 * @return true if there were no errors
	 */
	public boolean restoreTransactions() {
		return new RestoreTransactions().runRequest();
	}

	/**
	 * Confirms receipt of a purchase state change. Each {@code notifyId} is an
	 * opaque identifier that came from the server. This method sends those
	 * identifiers back to the MarketBillingService.
	 * 
	 * @param startId
	 *            an identifier for the invocation instance of this service
	 * @param notifyIds
	 *            a list of opaque identifiers associated with purchase state
	 *            changes.
	 * @return true if no errors occurred
	 */
	public boolean confirmNotifications(final int startId, final String[] notifyIds) {
		return new ConfirmNotifications(startId, notifyIds).runRequest();
	}

	/**
	 * Gets the purchase information for the given notification IDs sent to us
	 * by Android Market.
	 * 
	 * @param startId
	 *            an identifier for the invocation instance of this service
	 * @param notifyIds
	 *            a list of opaque identifiers associated with purchase state
	 *            changes
	 * @return true if the request was run or queued
	 */
	private boolean getPurchaseInformation(final int startId, final String[] notifyIds) {
		return new GetPurchaseInformation(startId, notifyIds).runRequest();
	}

	/**
	 * Verifies the signed purchase data and passes each verified purchase on
	 * to the ResponseHandler and the in-app validation queue.
	 * 
	 * @param signedData
	 *            the signed JSON purchase data
	 * @param signature
	 *            the signature of the data
	 */
	private void purchaseStateChanged(final int startId, final String signedData, final String signature) {
		final ArrayList<Security.VerifiedPurchase> purchases;
		purchases = Security.verifyPurchase(signedData, signature);
		if (purchases == null)
			return;
		for (final Security.VerifiedPurchase vp : purchases) {
			ResponseHandler.purchaseResponse(this, vp.purchaseState, vp.productId, vp.orderId, vp.purchaseTime, vp.developerPayload);
			if (vp.notificationId != null)
				GameLib.addItemToInAppValidationQueue(vp.productId, vp.notificationId, vp.purchaseState == Consts.PurchaseState.PURCHASED);
		}
	}

	private void checkResponseCode(final long requestId, final Consts.ResponseCode responseCode) {
		final BillingRequest request = mSentRequests.get(requestId);
		if (request != null) {
			Log.d(TAG, request.getClass().getSimpleName() + ": " + responseCode);
			request.responseCodeReceived(responseCode);
		}
		mSentRequests.remove(requestId);
	}

	/**
	 * Runs any pending requests that are contingent on the service being bound.
	 */
	private void runPendingRequests() {
		int maxStartId = -1;
		while (true) {
			final BillingRequest request = mPendingRequests.peek();
			if (request == null)
				break;
			if (request.runIfConnected()) {
				// Remove the request
				mPendingRequests.remove();
				if (maxStartId < request.getStartId())
					maxStartId = request.getStartId();
			} else {
				// The service is not available, so bind again. Note that this
				// leaves the current request on mPendingRequests.
				bindToMarketBillingService();
				return;
			}
		}
		if (maxStartId >= 0) {
			// Let the framework know it can stop this service once all
			// pending requests have been run.
			Log.i(TAG, "stopping service, startId: " + maxStartId);
			stopSelf(maxStartId);
		}
	}

	/**
	 * This is called when we are connected to the MarketBillingService. This
	 * runs all pending requests.
	 */
	@Override
	public void onServiceConnected(final ComponentName name, final IBinder service) {
		Log.d(TAG, "Billing service connected");
		mService = IMarketBillingService.Stub.asInterface(service);
		runPendingRequests();
	}

	/**
	 * This is called when we are disconnected from the MarketBillingService.
	 */
	@Override
	public void onServiceDisconnected(final ComponentName name) {
		Log.w(TAG, "Billing service disconnected");
		mService = null;
	}

	public void unbind() {
		try {
			unbindService(this);
		} catch (final IllegalArgumentException e) {
			// Not bound; nothing to release.
		}
	}

	/**
	 * A request to Android Market originating from this application.
	 */
	abstract class BillingRequest {
		protected long mRequestId;

		private final int mStartId;

		public BillingRequest(final int startId) {
			mStartId = startId;
		}

		/**
		 * @return the service start ID this request belongs to, or -1
		 */
		public int getStartId() {
			return mStartId;
		}

		/**
		 * Run the request, starting the connection if necessary.
		 * 
		 * @return true if the request was successfully run (or was runnable)
		 */
		public boolean runRequest() {
			boolean result = true;

			Log.w(TAG, "runRequest");

			if (runIfConnected()) {
				Log.w(TAG, "runRequest - runIfConnected returned true - return true");
				return result;
			}
			Log.w(TAG, "runRequest - binding to marker billing service...");

			if (bindToMarketBillingService()) {
				Log.w(TAG, "runRequest - binding successful; returning true");
				// Add a pending request to run when the service is connected.
				mPendingRequests.add(this);
			} else {
				Log.w(TAG, "runRequest - binding failed; returning false");
				result = false;
			}
			return result;
		}

		/**
		 * Try running the request directly if the service is already connected.
		 * 
		 * @return true if the request ran successfully; false if the service
		 *         needs to be connected to run the request.
		 */
		public boolean runIfConnected() {
			Log.w(TAG, "runIfConnected");

			Log.d(TAG, getClass().getSimpleName());
			if (mService != null) {
				Log.w(TAG, "runIfConnected - mService is not null");
				try {
					// Run the request.
					mRequestId = run();
					Log.d(TAG, "request id: " + mRequestId);
					// If the request succeeded, add it to the list of sent
					// requests.
					if (mRequestId >= 0)
						mSentRequests.put(mRequestId, this);
					return true;
				} catch (final RemoteException e) {
					Log.w(TAG, "runIfConnected - onRemoteException");
					onRemoteException(e);
				}
			}
			return false;
		}

		/**
		 * Called when the remote billing service crashes and must be restarted.
		 * 
		 * @param e
		 *            the exception
		 */
		protected void onRemoteException(final RemoteException e) {
			Log.w(TAG, "remote billing service crashed");
			mService = null;
		}

		/**
		 * The derived class runs its BillingRequest here. If the derived class
		 * is sending a message to MarketBillingService that has request ID, it
		 * must return that request ID from its run() method. In the event of an
		 * error, the derived method must throw a RemoteException.
		 * 
		 * @return a request ID associated with the operation, if applicable, or
		 *         Consts.BILLING_RESPONSE_INVALID_REQUEST_ID
		 * @throws RemoteException
		 *             in the event of a RemoteException operation.
		 */
		protected abstract long run() throws RemoteException;

		/**
		 * A derived class can override this method to perform additional work
		 * when the response code for this request is received.
		 * 
		 * @param responseCode
		 *            the response code for this request
		 */
		protected void responseCodeReceived(final Consts.ResponseCode responseCode) {
		}

		/**
		 * Creates a Bundle that contains the request method, the Market billing
		 * API version and the package name.
		 * 
		 * @param method
		 *            the method of the request
		 * @return a Bundle with the following keys: "BILLING_REQUEST",
		 *         "API_VERSION", "PACKAGE_NAME"
		 */
		protected Bundle makeRequestBundle(final String method) {
			final Bundle request = new Bundle();
			request.putString("BILLING_REQUEST", method);
			request.putInt("API_VERSION", 2);
			request.putString("PACKAGE_NAME", getPackageName());
			return request;
		}

		/**
		 * Called by a derived class to log the response code from the
		 * MarketBillingService for debugging purposes.
		 * 
		 * @param method
		 *            the billing request (CHECK_BILLING_SUPPORTED, etc.)
		 * @param response
		 *            the response bundle from MarketBillingService
		 */
		protected void logResponseCode(final String method, final Bundle response) {
			final String responseCodeString = Consts.ResponseCode.valueOf(response.getInt("RESPONSE_CODE")).toString();
			Log.e(TAG, method + " received " + responseCodeString);
		}
	}

	class CheckBillingSupported extends BillingRequest {
		public String mProductType = null;

		/**
		 * Legacy in-app billing
		 */
		@Deprecated
		public CheckBillingSupported() {
			super(-1);
		}

		/**
		 * Billing support check for a given item type
		 * 
		 * @param itemType
		 *            the item type to check
		 */
		public CheckBillingSupported(final String itemType) {
			super(-1);
			mProductType = itemType;
		}

		@Override
		protected long run() throws RemoteException {
			final Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
			if (mProductType != null)
				request.putString("ITEM_TYPE", mProductType);
			final Bundle response = mService.sendBillingRequest(request);
			final int responseCode = response.getInt("RESPONSE_CODE");
			Log.i(TAG, "CheckBillingSupported response code: " + Consts.ResponseCode.valueOf(responseCode));
			final boolean billingSupported = (responseCode == Consts.ResponseCode.RESULT_OK.ordinal());
			ResponseHandler.checkBillingSupportedResponse(billingSupported, mProductType);
			return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
		}
	}

	class RequestPurchase extends BillingRequest {
		public final String mProductId;
		public final String mDeveloperPayload;
		public final String mProductType;

		/**
		 * Legacy in-app billing purchase
		 * 
		 * @param itemId
		 *            a product to purchase
		 */
		@Deprecated
		public RequestPurchase(final String itemId) {
			this(itemId, null, null);
		}

		/**
		 * Legacy in-app billing purchase with a developer-specified payload.
		 * 
		 * @param itemId
		 *            a product to purchase
		 * @param developerPayload
		 *            a developer-specified string that is sent back with the
		 *            purchase response
		 */
		@Deprecated
		public RequestPurchase(final String itemId, final String developerPayload) {
			this(itemId, null, developerPayload);
		}

		/**
		 * Billing purchase with an item type and an optional
		 * developer-specified payload.
		 * 
		 * @param itemId
		 *            a product to purchase
		 * @param itemType
		 *            the type of the item
		 * @param developerPayload
		 *            a developer-specified string that is sent back with the
		 *            purchase response, or null.
		 */
		public RequestPurchase(final String itemId, final String itemType, final String developerPayload) {
			super(-1);
			mProductId = itemId;
			mDeveloperPayload = developerPayload;
			mProductType = itemType;
		}

		@Override
		protected long run() throws RemoteException {
			long result = Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
			final Bundle request = makeRequestBundle("REQUEST_PURCHASE");
			request.putString("ITEM_ID", mProductId);
			request.putString("ITEM_TYPE", mProductType);
			if (mDeveloperPayload != null)
				request.putString("DEVELOPER_PAYLOAD", mDeveloperPayload);
			final Bundle response = mService.sendBillingRequest(request);
			final PendingIntent pendingIntent = response.getParcelable("PURCHASE_INTENT");
			if (pendingIntent == null) {
				Log.e(TAG, "Error with requestPurchase");
				return result;
			}
			Log.w(TAG, "requestPurchase - no errors");

			final Intent intent = new Intent();
			ResponseHandler.buyPageIntentResponse(pendingIntent, intent);
			Log.w(TAG, "ResponseHandler.buyPageIntentResponse() fired");

			result = response.getLong("REQUEST_ID", Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
			return result;
		}

		@Override
		protected void responseCodeReceived(final Consts.ResponseCode responseCode) {
			Log.w(TAG, "responseCodeReceived");
			ResponseHandler.responseCodeReceived(BillingService.this, this, responseCode);
		}
	}

	class RestoreTransactions extends BillingRequest {
		long mNonce;

		public RestoreTransactions() {
			super(-1);
		}

		@Override
		protected long run() throws RemoteException {
			mNonce = Security.generateNonce();
			final Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
			request.putLong("NONCE", mNonce);
			final Bundle response = mService.sendBillingRequest(request);
			logResponseCode("restoreTransactions", response);
			return response.getLong("REQUEST_ID", Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}

		@Override
		protected void onRemoteException(final RemoteException e) {
			super.onRemoteException(e);
			Security.removeNonce(mNonce);
		}

		@Override
		protected void responseCodeReceived(final Consts.ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(BillingService.this, this, responseCode);
		}
	}

	class ConfirmNotifications extends BillingRequest {
		final String[] mNotifyIds;

		public ConfirmNotifications(final int startId, final String[] notifyIds) {
			super(startId);
			mNotifyIds = notifyIds;
		}

		@Override
		protected long run() throws RemoteException {
			final Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
			request.putStringArray("NOTIFY_IDS", mNotifyIds);
			final Bundle response = mService.sendBillingRequest(request);
			logResponseCode("confirmNotifications", response);
			return response.getLong("REQUEST_ID", Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}
	}

	class GetPurchaseInformation extends BillingRequest {
		long mNonce;
		final String[] mNotifyIds;

		public GetPurchaseInformation(final int startId, final String[] notifyIds) {
			super(startId);
			mNotifyIds = notifyIds;
		}

		@Override
		protected long run() throws RemoteException {
			mNonce = Security.generateNonce();
			final Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
			request.putLong("NONCE", mNonce);
			request.putStringArray("NOTIFY_IDS", mNotifyIds);
			final Bundle response = mService.sendBillingRequest(request);
			logResponseCode("getPurchaseInformation", response);
			return response.getLong("REQUEST_ID", Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}

		@Override
		protected void onRemoteException(final RemoteException e) {
			super.onRemoteException(e);
			Security.removeNonce(mNonce);
		}
	}
}
