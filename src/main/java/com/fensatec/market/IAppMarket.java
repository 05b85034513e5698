package com.fensatec.market;

import android.app.Activity;

/**
 * Opens an app store page.
 */
public interface IAppMarket {
    void launch(Activity activity, MarketParams params);
}
