/*
 * Review reports its outcome through the callback as a raw Map.
 */
package com.fensatec.protocol;

import com.fensatec.callback.IFNCallback;

import java.util.Map;

/**
 * In-app review flow.
 */
public interface IFNReview {
    void Review(IFNCallback<Map> callback);
}
