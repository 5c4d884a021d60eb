/*
 * Bridges the game's PurchaseDelegate interface to the Amazon in-app purchasing SDK. The delegate
 * registers an inner observer with PurchasingManager in onStart, then issues item-data, user-id
 * and purchase requests whose results arrive later as callbacks on that observer. Item data
 * requested by downloadProductInfo is cached in the observer and answers price queries once its
 * state becomes READY. Each purchase request id is mapped to its SKU, so the purchase callback can
 * pass the SKU, request id and outcome to GameLib's in-app validation queue; confirmPurchase later
 * drops that mapping.
 */
package com.android.Game11Bits;

import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AmazonAppstorePurchaseDelegate implements PurchaseDelegate {

	/**
	 * Receives the SDK callbacks and holds the state they produce: whether the SDK is available,
	 * the cached item catalogue, and the pending request-id-to-SKU mappings.
	 */
	private class MainPurchasingObserver extends BasePurchasingObserver{
	    private static final String TAG = "Amazon-IAP Observer";
	    boolean sdkAvailable;
	    ProductInfoState mProductInfoState;
	    /**
	     * Stays null until a successful item-data response arrives; each later successful response
	     * replaces the whole map.
	     */
	    Map<String, Item> mItemsData;
	    GameActivity mActivity;
	    /**
	     * Keyed by the request id returned from initiatePurchaseRequest, with the requested SKU as
	     * the value; an entry stays until removePurchaseRequest is called with that id.
	     */
	    Map<String, String> mPurchaseRequests;

	    public MainPurchasingObserver(final GameActivity activity) {
	        super(activity);
	        mActivity = activity;
	        sdkAvailable=false;
	        mProductInfoState = ProductInfoState.NONE;
	        mPurchaseRequests = new HashMap<String, String>();
	    }

	    /**
	     * Not synchronized itself; requestPurchase calls it while holding this observer's monitor,
	     * the same lock that onPurchaseResponse and removePurchaseRequest take.
	     */
	    public void registerPurchaseRequest(String requestId, String itemSku)
	    {
	    	mPurchaseRequests.put(requestId, itemSku);
	    }
	
	    public synchronized void removePurchaseRequest(String requestId)
	    {
	    	mPurchaseRequests.remove(requestId);
	    }
		
	    public boolean isProductInfoReady()
	    {
	    	return mProductInfoState == ProductInfoState.READY;
	    }
		
	    /**
	     * Returns the store's price string for a SKU, or null when the cached catalogue has no
	     * entry for it. mItemsData is only set by a successful item-data response, which is also
	     * what isProductInfoReady reports.
	     */
	    public String getProductPrice(String sku)
	    {
	    	String result = null;
	        Log.v(TAG, "getProductPrice " +  sku);
	    	if (mItemsData.containsKey(sku))
	    	{
				Item item = mItemsData.get(sku);
				result = item.getPrice();
	    	}
	    	else 
	        	Log.v(TAG, "getProductPrice No item");
	    	
	    	return result;
	    }
		
	   @Override
	    public void onGetUserIdResponse(final GetUserIdResponse getUserIdResponse) {
	        if (getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
	            Log.v(TAG, "onGetUserIdResponse: " + getUserIdResponse.getUserId());
	        } else {
	            Log.v(TAG, "onGetUserIdResponse: Unable to get user ID.");
	        }
	    }
	    @Override
	    public void onItemDataResponse(final ItemDataResponse itemDataResponse) {
	        Log.v(TAG, "onItemDataResponse recieved");
	        Log.v(TAG, "ItemDataRequestStatus" + itemDataResponse.getItemDataRequestStatus());
	        Log.v(TAG, "ItemDataRequestId" + itemDataResponse.getRequestId());
	        // Both success statuses store the returned map and mark the info READY. On FAILED the
	        // state is left as it was, so a catalogue from an earlier response stays in use.
	        switch (itemDataResponse.getItemDataRequestStatus()) {
	            case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
	            case SUCCESSFUL:
	            	mItemsData = itemDataResponse.getItemData();
	            	mProductInfoState = ProductInfoState.READY;
	                break;				
	            case FAILED:
	                break;
	        }
	    }
	    /**
	     * Callback for {@link PurchasingManager#initiatePurchaseRequest(String)}.
	     * Queues the requested item for in-app validation with the result of the purchase.
	     */
	    @Override
	    public synchronized void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
	        Log.v(TAG, "onPurchaseResponse recieved");
	        Log.v(TAG, "PurchaseRequestStatus:" + purchaseResponse.getPurchaseRequestStatus());
	        
	    	String requestId = purchaseResponse.getRequestId();

	        // SUCCESSFUL queues a positive validation only for request ids registered in
	        // mPurchaseRequests. FAILED and INVALID_SKU always queue a negative result, using the
	        // map only to look up the SKU.
	        switch (purchaseResponse.getPurchaseRequestStatus()) {
	            case SUCCESSFUL:
	            
                    if (mPurchaseRequests.containsKey(requestId))
                    {
                    	GameLib.addItemToInAppValidationQueue(mPurchaseRequests.get(requestId), requestId, true);
                    }
                    break;
	            case FAILED:
						    
                    Log.v(TAG, "Failed purchase for request " + requestId + " for item " + mPurchaseRequests.get(requestId));
            	    GameLib.addItemToInAppValidationQueue(mPurchaseRequests.get(requestId), requestId, false);
                    break;
	            case INVALID_SKU:
	    	    
                Log.v(TAG, "Invalid Sku for request " + requestId + " for item " + mPurchaseRequests.get(requestId));
    	        GameLib.addItemToInAppValidationQueue(mPurchaseRequests.get(requestId), requestId, false);
                break;
	        }
	    }
	    /**
	     * Callback for purchase updates; not used.
	     */
	    @Override
	    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse) {
	    }
	    /**
	     * Called when the SDK is available; marks it as available.
	     */
	    @Override
	    public void onSdkAvailable(final boolean isSandboxMode) {
	        Log.v(TAG, "onSdkAvailable recieved: Response -" + isSandboxMode);
	        // Read by areInAppPurchasesAvailable; nothing here sets it back to false.
	        sdkAvailable = true;
	    }
	    
	    boolean isSDKAvailable()
	    {
	    	return sdkAvailable;
	    }
	}

	 /**
	  * Created once per delegate and registered with PurchasingManager in onStart; all SDK results
	  * for this delegate land here.
	  */
	 private MainPurchasingObserver mPurchasingObserver; 

	 public AmazonAppstorePurchaseDelegate(GameActivity activity) 
	 {
		 mActivity = activity;
		 mPurchasingObserver = new MainPurchasingObserver(mActivity);
	 }
	 
	 
	@Override
	public boolean isProductInfoReady() {
		return mPurchasingObserver.isProductInfoReady();
	}

	@Override
	public String getProductPrice(String sku) {
		return mPurchasingObserver.getProductPrice(sku);
	}

	@Override
	public String getDefaultCurrency() {
		return "$";
	}

	/**
	 * Building a set removes duplicate SKUs before the request. The result arrives later through
	 * onItemDataResponse, so isProductInfoReady stays false until then unless an earlier response
	 * already set it.
	 */
	@Override
	public void downloadProductInfo(String[] sku) {
		final Set<String> productSkus = new HashSet<String>(Arrays.asList(sku));
		for (int i = 0; i < sku.length; i++) {
			Log.w("AmazonAppstorePurchaseDelegate", sku[i]);
		}
    PurchasingManager.initiateItemDataRequest(productSkus);
	}

	@Override
	public boolean areInAppPurchasesAvailable() {
		Log.w("AmazonAppstorePurchaseDelegate", "areInAppPurchasesAvailable");
		return mPurchasingObserver.isSDKAvailable();
	}

	@Override
	public boolean requestPurchase(String productId) {
		
		Log.w("AmazonAppstorePurchaseDelegate", "requestPurchase");
		// If the callback arrives on another thread, holding the observer's lock across starting
		// the request and registering its id keeps onPurchaseResponse, which locks the same
		// observer, from handling that id before its mapping exists.
		synchronized(mPurchasingObserver) {
			final String requestId = PurchasingManager
					.initiatePurchaseRequest(productId);

			mPurchasingObserver.registerPurchaseRequest(requestId, productId);
		}
		
		// The outcome of the purchase is reported only through the validation queue, not through
		// this return value.
		return false;
	}

	@Override
	public void restoreTransactions() {
	      Log.w("GameActivity", "restoreTransactions");
	}

	@Override
	public synchronized void confirmPurchase(String id) {
		mPurchasingObserver.removePurchaseRequest(id);
	}

	@Override
	public void onStart() {
	   // The observer has to be registered for the SDK to deliver onSdkAvailable and the responses
	   // to the requests made here.
	   PurchasingManager.registerObserver(mPurchasingObserver);
	}

	@Override
	public void onResume() {
	    // The result is only logged, in onGetUserIdResponse.
	    PurchasingManager.initiateGetUserIdRequest(); 
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onDestroy() {
	}

	   GameActivity mActivity;
		

}
