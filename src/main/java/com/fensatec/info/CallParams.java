/*
 * Holds one call request's CallType, optional callback and string extra parameters, assembled
 * through the nested Builder, whose constructor takes the type.
 */
package com.fensatec.info;

import com.fensatec.callback.IFNCallback;

import java.util.HashMap;
import java.util.Map;

public class CallParams {
    private final IFNCallback<?> callback;
    private final Map<String, String> extraParams;
    private final CallType type;

    /**
     * ShowUrlDialog is the only call type defined.
     */
    public enum CallType {
        ShowUrlDialog
    }

    public static class Builder {
        private IFNCallback<?> callback;
        private final Map<String, String> extraParams = new HashMap();
        private CallType type;

        public Builder(CallType type) {
            this.type = type;
        }

        public Builder setCallback(IFNCallback<?> callback) {
            this.callback = callback;
            return this;
        }

        /**
         * Params are kept in a HashMap, so a repeated key replaces the earlier value.
         */
        public Builder addExtraParam(String key, String value) {
            this.extraParams.put(key, value);
            return this;
        }

        public CallParams build() {
            return new CallParams(this);
        }
    }

    /**
     * The built object keeps the builder's own map, so params added to the builder after build()
     * also appear in getExtraParams().
     */
    private CallParams(Builder builder) {
        this.type = builder.type;
        this.callback = builder.callback;
        this.extraParams = builder.extraParams;
    }

    public IFNCallback<?> getCallback() {
        return this.callback;
    }

    public Map<String, String> getExtraParams() {
        return this.extraParams;
    }

    public CallType getType() {
        return this.type;
    }
}
