package com.fensatec.common.runtime;

import android.app.Activity;
import android.os.Build;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;

public class ScreenAdapter {

    /**
     * Lets the content draw behind the system bars and into the display cutout.
     */
    public static void enableEdgeToEdge(Activity activity) {
        Window window = activity.getWindow();
        WindowCompat.setDecorFitsSystemWindows(window, false);
        setCutoutShortEdges(window);
    }

    /**
     * The height of the display cutout at the top of the screen, or 0 when there is none (or it
     * cannot be known yet).
     */
    public static int getNotchHeight(Activity activity) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return 0;
        DisplayCutout cutout = null;
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        if (insets != null) {
            cutout = insets.getDisplayCutout();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Not attached yet: ask the display.
            Display display = activity.getWindowManager().getDefaultDisplay();
            cutout = display == null ? null : display.getCutout();
        }
        return cutout == null ? 0 : cutout.getSafeInsetTop();
    }

    /**
     * Hides the status and navigation bars (immersive sticky) and uses the cutout area.
     */
    public static void setFullScreen(Activity activity) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setCutoutShortEdges(window);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    private static void setCutoutShortEdges(Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
        }
    }
}
