package com.fensatec.game.channel;

import android.app.Application;

/**
 * Channel hook between Application and FNApplication; the Google Play channel adds nothing.
 */
public class FNChannelApplication extends Application {
}
