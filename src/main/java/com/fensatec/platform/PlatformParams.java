/*
 * Holds an ActionType plus string extras in final fields, assembled by the nested Builder: chain
 * setActionType and addExtraParam, then call build.
 */
package com.fensatec.platform;

import java.util.HashMap;
import java.util.Map;

public class PlatformParams {

    private final ActionType actionType;

    private final Map<String, String> extraParams;

    private PlatformParams(Builder builder) {
        // Shares the builder's map instead of copying it, so extras added to the same Builder
        // after build() also appear in instances already built.
        this.extraParams = builder.extraParams;
        this.actionType = builder.actionType;
    }

    public ActionType getActionType() {
        return actionType;
    }

    public Map<String, String> getExtraParams() {
        return extraParams;
    }

    public enum ActionType {
        /**
         * 展示
         */
        SHOW,
        /**
         * 收起
         */
        HIDE,
        /**
         * 页面
         */
        WINDOW_PAGE;
    }

    public static class Builder {

        private final Map<String, String> extraParams = new HashMap<>();
        /**
         * Stays null, and so does getActionType(), unless setActionType is called before build.
         */
        private ActionType actionType;

        public Builder addExtraParam(String key, String value) {
            // A repeated key overwrites the earlier value.
            extraParams.put(key, value);
            return this;
        }

        public PlatformParams build() {
            return new PlatformParams(this);
        }

        public Builder setActionType(ActionType actionType) {
            this.actionType = actionType;
            return this;
        }
    }
}
