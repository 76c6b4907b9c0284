/* Stand-in for the billing sample's purchase record. */
package com.example.android.trivialdrivesample.util;

public class Purchase {
    final String mSku;

    public Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
