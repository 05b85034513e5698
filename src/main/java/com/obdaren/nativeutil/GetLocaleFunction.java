/*
 * Returns the default locale as text, such as en_US.
 */
package com.obdaren.nativeutil;

import java.util.Locale;

public class GetLocaleFunction {
    public static String apply(){
        return Locale.getDefault().toString();
    }
}
