package com.samsungapps.plasma;

/** Stand-in for the Samsung Apps in-app purchase SDK (not served): an item on sale. */
public class ItemInformation {
    private final String mItemId;
    private final String mReserved1;
    private final double mItemPrice;
    private final String mCurrencyUnit;
    private final boolean mCurrencyUnitPrecedes;

    public ItemInformation(String itemId, String reserved1, double itemPrice, String currencyUnit, boolean currencyUnitPrecedes) {
        mItemId = itemId;
        mReserved1 = reserved1;
        mItemPrice = itemPrice;
        mCurrencyUnit = currencyUnit;
        mCurrencyUnitPrecedes = currencyUnitPrecedes;
    }

    public String getItemId() {
        return mItemId;
    }

    public String getReserved1() {
        return mReserved1;
    }

    public double getItemPrice() {
        return mItemPrice;
    }

    public String getCurrencyUnit() {
        return mCurrencyUnit;
    }

    public boolean getCurrencyUnitPrecedes() {
        return mCurrencyUnitPrecedes;
    }
}
