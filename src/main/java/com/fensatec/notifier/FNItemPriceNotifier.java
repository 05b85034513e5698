package com.fensatec.notifier;

import java.util.Map;

/**
 * Store prices: product id to formatted price, and one currency code for all of them. A failed
 * query gives an empty map and "".
 */
public interface FNItemPriceNotifier {
    void onResult(Map<String, String> priceMap, String currency);
}
