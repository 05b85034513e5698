/*
 * launch resolves the package, then tries an intent bound to the Play Store app and falls back to
 * a plain web intent; each step only logs, and nothing is returned or thrown to the caller.
 */
package com.fensatec.market.imp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.fensatec.common.log.FNLog;
import com.fensatec.market.IAppMarket;
import com.fensatec.market.MarketParams;

/**
 * Opens the Google Play page of a package: the Play Store app when it can take the market:// link,
 * else the https page in a browser.
 */
public class GooglePlayMarket implements IAppMarket {
    private static final String TAG = GooglePlayMarket.class.getSimpleName();

    @Override
    public void launch(Activity activity, MarketParams params) {
        String pkg = params.getPackageName();
        // Null and empty both count as unset, so the activity's own package is shown.
        if (TextUtils.isEmpty(pkg)) {
            pkg = activity.getPackageName();
        }
        FNLog.d(TAG, "launch >> package:" + pkg);
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
            // Bound to the Play Store package, so no other app can take the market link; if that
            // app is missing, startActivity throws and the web link is tried.
            intent.setPackage("com.android.vending");
            activity.startActivity(intent);
            return;
        } catch (ActivityNotFoundException e) {
            FNLog.w(TAG, "launch >> no Play Store, opening the web page");
        }
        try {
            Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg));
            activity.startActivity(web);
        } catch (ActivityNotFoundException e) {
            FNLog.e(TAG, "launch >> no app can open the Play page");
        }
    }
}
