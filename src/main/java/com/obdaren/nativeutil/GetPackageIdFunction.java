/*
 * Returns the application package name, read through the current Cocos2d-x activity.
 */
package com.obdaren.nativeutil;

import org.cocos2dx.lib.Cocos2dxHelper;

public class GetPackageIdFunction {
    public static String apply(){
        String package_id = Cocos2dxHelper.getActivity().getPackageName();
        return package_id;
    }
}
