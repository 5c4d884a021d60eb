/*
 * The store contract the game calls: product info and prices, purchase requests, restore and
 * confirmation, plus activity lifecycle hooks that implementations may leave empty.
 */
package com.android.Game11Bits;

public interface PurchaseDelegate {
    public boolean isProductInfoReady();
	public String getProductPrice(String itemName);
	public String getDefaultCurrency();

    public void downloadProductInfo(String[] items);
    public boolean areInAppPurchasesAvailable();
    public boolean requestPurchase(String itemName);
    public void restoreTransactions();
    public void confirmPurchase(String itemName);

    public void onStart();
    public void onResume();
    public void onStop();
    public void onDestroy();
}
