/*
 * Captures the default display's size in pixels and its density on construction, using the
 * application context from MidPlat.
 */
package com.fensatec.midplat.stat;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.fensatec.midplat.core.MidPlat;
import com.fensatec.midplat.core.logger.ILogger;
import com.fensatec.midplat.core.logger.Logger;

public class ScreenInfo
{
    private ILogger logger = Logger.getLogger(this);
    
    public int realResWidth     = 0;
    public int realResHeight    = 0;
    public int resWidth  = 0;
    public int resHeight = 0;
    public int densityDPI = 0;
    public int insetLeft   = 0;
    public int insetTop    = 0;
    public int insetWidth  = 0;
    public int insetHeight = 0;
    public boolean hasCutout = false;
    public boolean hasNavigationBar = false;
    
    public ScreenInfo(){
        Context context = MidPlat.getApplicationContext();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();
        Point point = new Point();
        // getSize gives the area available to the app, which can exclude system decorations such
        // as a navigation bar, while getRealMetrics below gives the full panel, so the realRes
        // values can exceed the res values.
        defaultDisplay.getSize(point);
        
        resWidth = point.x;
        resHeight= point.y;
        
        DisplayMetrics metrics = new DisplayMetrics();
        defaultDisplay.getRealMetrics(metrics);
        realResWidth = metrics.widthPixels;
        realResHeight= metrics.heightPixels;
        
        // Taken from the application's resources rather than from the metrics filled above.
        densityDPI = context.getResources().getDisplayMetrics().densityDpi;
    }

}
