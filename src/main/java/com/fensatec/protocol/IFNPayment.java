/*
 * Asynchronous lookup of product details for a list of product ids, answered through
 * IFNSysCallback.
 */
package com.fensatec.protocol;

import com.fensatec.bean.FNProductDetails;
import com.fensatec.callback.IFNSysCallback;

import java.util.List;

public interface IFNPayment {

    void queryProductDetail(List<String> productIds, IFNSysCallback<List<FNProductDetails>> cb);
}
