/*
 * Describes one info query for FNQueryInfoManager.queryInfo: a QueryType that selects the handler,
 * a callback for the answer, and string extra params that some handlers read. It is built through
 * the nested Builder, whose setters can be called in any order. Type and callback may be left
 * null, and queryInfo then rejects the request.
 */
package com.fensatec.info;

import java.util.HashMap;
import java.util.Map;

public class QueryParams {
    private final IFNQueryInfoCallback<?> callback;
    private final Map<String, String> extraParams;
    private final QueryType type;

    /**
     * Each constant has its own case in FNQueryInfoManager.queryInfo.
     */
    public enum QueryType {
        GET_FB_FRIENDS,
        GET_ZONE_REGION,
        GET_GOOGLE_DMA,
        CHECK_MSG_CONTENT,
        GET_PUSH_INFO,
        AD_SOURCE_NAME,
        GET_SHARE_INFO,
        QUERY_INVITE_INFO,
        GET_DEEPLINK_QUERY,
        OFFER_INFO,
        BEST_OFFER,
        OFFER_TEMPLATES;

    }

    public static class Builder {
        private IFNQueryInfoCallback<?> callback;
        private final Map<String, String> extraParams = new HashMap();
        private QueryType type;

        public Builder setType(QueryType type) {
            this.type = type;
            return this;
        }

        public Builder setSDKInfoCallback(IFNQueryInfoCallback<?> callback) {
            this.callback = callback;
            return this;
        }

        /**
         * A later value replaces an earlier one for the same key. checkMsgContent reads scene and
         * content, and the best-offer and template queries send the whole map.
         */
        public Builder addExtraParam(String key, String value) {
            this.extraParams.put(key, value);
            return this;
        }

        public QueryParams build() {
            return new QueryParams(this);
        }
    }

    /**
     * Shares the builder's map instead of copying it, so further addExtraParam calls on the same
     * builder also change this object.
     */
    private QueryParams(Builder builder) {
        this.extraParams = builder.extraParams;
        this.type = builder.type;
        this.callback = builder.callback;
    }

    /**
     * Used in queryInfo's log line, where the extra params appear in full.
     */
    public String toString() {
        return "QueryParams{type=" + this.type + ", extraParams=" + this.extraParams + ", callback=" + this.callback + '}';
    }

    public IFNQueryInfoCallback<?> getCallback() {
        return this.callback;
    }

    public Map<String, String> getExtraParams() {
        return this.extraParams;
    }

    public QueryType getType() {
        return this.type;
    }
}
