package com.fensatec.liboversea;

/**
 * Account/password login channel. No endpoint exists for it, so init registers nothing.
 */
public class FNAccountLogin {
    private static FNAccountLogin instance;

    private FNAccountLogin() {
    }

    public static FNAccountLogin getInstance() {
        if (instance == null) {
            instance = new FNAccountLogin();
        }
        return instance;
    }

    public void init() {
    }
}
