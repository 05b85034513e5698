package com.fensatec.missions;

import java.util.Map;

/**
 * Receives the key/value pairs of a configuration reply.
 */
public interface FNReplaceResult {
    void onResponse(Map<String, String> result);
}
