/*
 * Immutable carrier for one share request: scene id, share type, text, callback and a string map
 * of extra parameters. It is built with the nested Builder's chained setters and read through
 * getters.
 */
package com.fensatec.share;

import java.util.HashMap;
import java.util.Map;

public class ShareParams {
    private final String sceneId;
    private final ShareType shareType;
    private final String shareText;
    private final IFNShareCallback callback;
    private final Map<String, String> extraParams;

    /**
     * Fields left unset on the builder stay null, but the map is never null because the builder
     * creates it. The builder's own map object is kept, not a copy. So calling addExtraParam on
     * the same builder after build() also changes this object's map.
     */
    private ShareParams(Builder builder) {
        this.extraParams = builder.extraParams;
        this.shareType = builder.shareType;
        this.sceneId = builder.sceneId;
        this.shareText = builder.shareText;
        this.callback = builder.callback;
    }

    @Override
    public String toString() {
        return "ShareParams{" +
                "sceneId='" + sceneId + '\'' +
                ", shareType=" + shareType +
                ", shareText='" + shareText + '\'' +
                ", extraParams=" + extraParams +
                ", callback=" + callback +
                '}';
    }

    public IFNShareCallback getCallback() {
        return callback;
    }

    public Map<String, String> getExtraParams() {
        return extraParams;
    }

    public String getSceneId() {
        return sceneId;
    }

    public String getShareText() {
        return shareText;
    }

    public ShareType getShareType() {
        return shareType;
    }

    public enum ShareType {
        LINE_SHARE, FACEBOOK_SHARE, NATIVE_SHARE, MESSAGE_SHARE,
    }

    public static class Builder {
        private final Map<String, String> extraParams = new HashMap<>();
        private String sceneId;
        private ShareType shareType;
        private String shareText;
        private IFNShareCallback callback;

        public Builder addExtraParam(String key, String value) {
            // A repeated key replaces the earlier value.
            extraParams.put(key, value);
            return this;
        }

        /**
         * build can be called more than once, and every result shares the builder's single
         * extra-params map.
         */
        public ShareParams build() {
            return new ShareParams(this);
        }

        public Builder setSceneId(String sceneId) {
            this.sceneId = sceneId;
            return this;
        }

        public Builder setShareCallback(IFNShareCallback callback) {
            this.callback = callback;
            return this;
        }

        public Builder setShareText(String shareText) {
            this.shareText = shareText;
            return this;
        }

        public Builder setShareType(ShareType shareType) {
            this.shareType = shareType;
            return this;
        }

    }


}
