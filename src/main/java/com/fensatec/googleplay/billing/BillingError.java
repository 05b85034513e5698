/*
 * Holds a billing response code and debug message, copied from a BillingResult or set directly;
 * any nonzero code, zero being the library's OK, counts as an error.
 */
package com.fensatec.googleplay.billing;

import com.android.billingclient.api.BillingResult;

public class BillingError {
    private int code;
    private String msg;

    public BillingError() {
    }

    public void Init(BillingResult result) {
        code = result.getResponseCode();
        msg = result.getDebugMessage();
    }

    public int getCode() {
        return code;
    }

    public String getErrorMsg() {
        return msg;
    }

    public boolean hasError() {
        return code != 0;
    }

    public void setErrs(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}
