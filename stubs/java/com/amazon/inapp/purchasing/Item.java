package com.amazon.inapp.purchasing;

/** Stand-in for the Amazon in-app purchasing SDK (not served): an item the store sells. */
public class Item {
    private final String mPrice;

    public Item(String price) {
        mPrice = price;
    }

    public String getPrice() {
        return mPrice;
    }
}
