package com.fensatec.protocol;

import org.json.JSONObject;

/**
 * Opens the customer service page for an entrance with custom data.
 */
public interface IFNCustomerService {
    void ShowCustomerService(String customDataTag, JSONObject customData);
}
