/*
 * Implements PurchaseDelegate on the Samsung Plasma billing library. Public calls post Plasma
 * requests to the UI thread through small Runnable classes. Each request carries a transaction id
 * from one counter that both downloads and purchases advance. Plasma replies land in
 * MainPlasmaListener, which keeps the item list, maps transaction ids (as strings) to game item
 * ids, and reports purchase outcomes to the GameLib validation queue. Game item ids are matched
 * against each item's getReserved1 value, and Samsung ids against getItemId.
 */
package com.android.Game11Bits;

import android.util.Log;

import com.samsungapps.plasma.ItemInformation;
import com.samsungapps.plasma.Plasma;
import com.samsungapps.plasma.PlasmaListener;
import com.samsungapps.plasma.PurchaseTicket;
import com.samsungapps.plasma.PurchasedItemInformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SamsungAppsPurchaseDelegate implements PurchaseDelegate {
    private Plasma mPlasma = null;
    /**
     * Shared counter. Each download or purchase takes the current value and then advances it by
     * one.
     */
    private int mCurrentTransactionId = 0;
    
    private MainPlasmaListener  mPlasmaListener;
    
    /**
     * Captures Plasma, the id and the items so the request can run later on the UI thread.
     */
    private class ItemInformationListRunner implements Runnable
    {
    	Plasma mPlasma;
    	int mCurrentTransactionId;
    	String [] mItems;
    	
    	public ItemInformationListRunner(Plasma mPlasma, int currentTransactionId, String [] items) {
    		this.mPlasma = mPlasma;
    		mItems = items;
    		mCurrentTransactionId = currentTransactionId;
    	}
    	
    	public void run() {
    		// Passes 1 and the number of items. The names in mItems are not sent.
    		mPlasma.requestItemInformationList(mCurrentTransactionId,1,mItems.length);
    	}
    }
    
    private class PurchaseItemRunner implements Runnable
    {
    	Plasma mPlasma;
    	int mCurrentTransactionId;
    	String mItemId;
    	
    	public PurchaseItemRunner(Plasma mPlasma, int currentTransactionId, String itemId) {
    		this.mPlasma = mPlasma;
    		mItemId = itemId;
    		mCurrentTransactionId = currentTransactionId;
    	}
    	
    	public void run() {
    		mPlasma.requestPurchaseItem(mCurrentTransactionId,mItemId);
    	}
    }
    
	
	private class MainPlasmaListener implements PlasmaListener
	{
		private static final String TAG = "SAMSUNG Plasma Listener";
		/**
		 * Highest transaction id whose purchase has finished. -1 means none has finished yet.
		 */
		int mLastTransactionFinished = -1;
		
		ArrayList<ItemInformation> mItemsData;
		boolean mIsProductInfoReady;
		Map<String,String> mPurchaseRequests; // KEY = samsung internal transaction Id, value - gameId item
		
		GameActivity mActivity;
		
		public MainPlasmaListener(GameActivity activity) {
			mActivity = activity;
			mItemsData = new ArrayList<ItemInformation>();
			
			mPurchaseRequests = new HashMap<String,String>();
			
			mIsProductInfoReady = false;
		}
		
		public boolean isProductInfoReady() {
			return mIsProductInfoReady;
		}
		
		public ItemInformation getItemInformationBySamsungId(String itemId) {
			Log.v(TAG, "getItemInfo " + itemId);
			// Linear scan that returns the first item whose Samsung id matches, or null if none
			// does.
			for(int i = 0 ; i < mItemsData.size(); ++i) {
				if(mItemsData.get(i).getItemId().equals(itemId)) {
					return mItemsData.get(i);
				}
			}
			
			return null;
		}
		
		public ItemInformation getItemInformationByGameId(String itemId) {
			Log.v(TAG, "getItemInfo " + itemId);
			for(int i = 0 ; i < mItemsData.size(); ++i) {
				// The game's own item id is compared against getReserved1, not getItemId.
				if(mItemsData.get(i).getReserved1().equals(itemId)) {
					return mItemsData.get(i);
				}
			}
			
			return null;
		}

		@Override
		public void onItemInformationListReceived(int transactionId, int errorCode, ArrayList<ItemInformation> itemsData) {
			// store received items!
			Log.v(TAG, "onItemInformationListReceived recieved");
			if(errorCode == 0) {
				Log.v(TAG, "onItemInformationListReceived: SUCCESS");
				for(int i = 0; i < itemsData.size() ; ++i)
					Log.v(TAG, "Item Received: " + itemsData.get(i).getReserved1());
				// On success the whole list is replaced. On failure the previous list stays.
				mItemsData = itemsData;
			} else {
				Log.v(TAG, "onItemInformationListReceived: FAILED");
			}

			// Also set on failure, so "ready" means a reply arrived, not that prices are known.
			mIsProductInfoReady = true;
		}

		@Override
		public void onPurchasedItemInformationListReceived(int transactionId, int errorCode,
				ArrayList<PurchasedItemInformation> purchasedItems) {

		}

		@Override
		public void onPurchaseItemFinished(int transactionId, int errorCode,
				PurchasedItemInformation purchasedItem) {
			// Replies for an id at or below the last finished one are dropped. For example, once
			// id 5 finishes, later callbacks for 5 or 4 do nothing.
			if(transactionId <= mLastTransactionFinished)
				return;
			
			mLastTransactionFinished = transactionId;
			Log.v(TAG, "onPurchaseItemFinished recieved " + transactionId);
			
			// Finds the game item stored under this id by registerPurchase or
			// onPurchaseItemInitialized. An errorCode of 0 is queued as success and anything else
			// as failure.
			String purchaseItem = mPurchaseRequests.get(Integer.toString(transactionId));
			
			if(purchaseItem == null)
				Log.v(TAG, "onPurchaseItemFinished BUT NO ITEM WAS FOUND!");
			else
				GameLib.addItemToInAppValidationQueue(purchaseItem, Integer.toString(transactionId), errorCode == 0);	
		}

		@Override
		public void onPurchaseItemInitialized(int transactionId, int errorCode, PurchaseTicket ticket) {
			Log.v(TAG, "onPurchaseItemInitialized recieved " + transactionId + ", " + ticket.getItemId());
			ItemInformation info = getItemInformationBySamsungId(ticket.getItemId());
			if(info == null)
				Log.v(TAG, "onPurchaseItemInitialized NO KUREWA ");
			else {
				// Stores the game id under Plasma's transaction id so that onPurchaseItemFinished
				// can find it.
				mPurchaseRequests.put(Integer.toString(transactionId), info.getReserved1());
				if(errorCode == 0){
					Log.v(TAG, "onPurchaseItemInitialized: SUCCESS");
				} else {
					// the transaction has not been registered - report it as failed
					Log.v(TAG, "onPurchaseItemInitialized: FAILED");
					GameLib.addItemToInAppValidationQueue(info.getReserved1(), Integer.toString(transactionId), false);	
				}
			}
		}	
		
		public synchronized void removePurchaseRequest(String transactionId) {
			mPurchaseRequests.remove(transactionId);
		}
		
		public synchronized void registerPurchase(int transactionId, String itemId) {
			mPurchaseRequests.put(Integer.toString(transactionId),itemId);
		}
	}

    public SamsungAppsPurchaseDelegate(GameActivity activity, String plasmaKey)
    {
    	mActivity = activity;
        // The listener is built before Plasma so it can be attached below.
        mPlasmaListener = new MainPlasmaListener(mActivity);
     	mPlasma = new Plasma(plasmaKey, mActivity);
     	

     	Log.w("SamsungAppsPurchaseDelegate", "Final = " + mActivity.isFinalBuild());
     	
     	// Non-final builds set Plasma's developer flag to 1.
     	if(!mActivity.isFinalBuild()) {
     		mPlasma.setDeveloperFlag(1);
     	}
     	
     	mPlasma.setPlasmaListener(mPlasmaListener);
     	mPlasma.setShowProgressDialog(false);
    }
    
	// Purchasing
    GameActivity mActivity;

	@Override
	public void onStart() {

	}

	@Override
	public void onResume() {

	}

	@Override
	public void onStop() {

	}

	@Override
	public void onDestroy() {

	}

	@Override
	public boolean isProductInfoReady() {
		return mPlasmaListener.isProductInfoReady();
	}
	
	@Override
	public String getProductPrice(String itemName) {
		Log.w("SamsungAppsPurchaseDelegate", "getProductPrice " + itemName);
		
		ItemInformation itemInfo = mPlasmaListener.getItemInformationByGameId(itemName);
		// Null until the downloaded item list contains a matching entry.
		if(itemInfo == null)
			return null;
		
		// Two decimals in the default locale. For example, 0.99 gives "0.99"; a leading unit "$"
		// makes it "$0.99" followed by a NUL character, and a trailing unit goes after the number.
		String price = String.format("%.2f", itemInfo.getItemPrice());
		
		if(itemInfo.getCurrencyUnit() != null && !itemInfo.getCurrencyUnit().isEmpty()) {
			if(itemInfo.getCurrencyUnitPrecedes())
				price = itemInfo.getCurrencyUnit() + price + "\0";
			else
				price = price + itemInfo.getCurrencyUnit()+ "\0";
		}
		
		return price;
	}
	
	@Override
	public String getDefaultCurrency() {
		// Always "$", whatever the item data says.
		return "$";
	}

	@Override
	public void downloadProductInfo(String[] items) {
		Log.w("SamsungAppsPurchaseDelegate", "downloadProductInfo " + items.length);
		// Post-increment: the runner gets the current id and the counter moves on. For example, id
		// 3 is used and the next request gets 4.
		mActivity.runOnUiThread(new ItemInformationListRunner(mPlasma, mCurrentTransactionId++, items));
	}

	@Override
	public boolean areInAppPurchasesAvailable() {
		Log.w("SamsungAppsPurchaseDelegate", "areInAppPurchasesAvailable");
		// Always reports purchases as available.
		return true;
	}

	@Override
	public boolean requestPurchase(String sku) {
        Log.w("SamsungAppsPurchaseDelegate", "requestPurchase");
		ItemInformation itemData = mPlasmaListener.getItemInformationByGameId(sku);
		if(itemData == null)
			return false;
		// Registered under the same id the runner sends, before the counter moves on. Plasma
		// receives getItemId, while the map stores the game id.
		mPlasmaListener.registerPurchase(mCurrentTransactionId, itemData.getReserved1());
		mActivity.runOnUiThread(new PurchaseItemRunner(mPlasma, mCurrentTransactionId++, itemData.getItemId()));
		
		return true;
	}

	@Override
	public void restoreTransactions() {
        // Only logs; nothing is restored.
        Log.w("GameActivity", "restoreTransactions");
	}

	@Override
	public synchronized void confirmPurchase(String itemName) {
		// Removes the map entry whose key equals the given string. Keys are transaction ids as
		// text.
		mPlasmaListener.removePurchaseRequest(itemName);
	}
}
