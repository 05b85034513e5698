/*
 * Callback contract delivering an event code with string key-value data.
 */
package com.fensatec.notifier;

import java.util.HashMap;

/**
 * 事件监听
 */
public interface FNEventListener {

    void onEvent(String eventCode, HashMap<String, String> data);
}
