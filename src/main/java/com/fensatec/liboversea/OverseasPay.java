/*
 * Answers the IFNPayment product-detail query through Google Play billing by passing the product
 * ids and callback to a new QueryProductDetail, which it keeps no reference to.
 */
package com.fensatec.liboversea;

import com.fensatec.bean.FNProductDetails;
import com.fensatec.callback.IFNSysCallback;
import com.fensatec.googleplay.billing.QueryProductDetail;
import com.fensatec.protocol.IFNPayment;

import java.util.List;

public class OverseasPay implements IFNPayment {

    @Override
    public void queryProductDetail(List<String> virtualProduct, IFNSysCallback<List<FNProductDetails>> callback) {
        new QueryProductDetail(virtualProduct, callback);
    }
}
