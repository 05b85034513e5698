/*
 * Groups offer-related constants in holder classes that cannot be instantiated: level numbers, tag
 * states with two predicates over them, and JSON field names. The predicates split tags into
 * selectable ones and locked-or-unavailable ones. EXPIRED belongs to neither, and no tag passes
 * both.
 */
package com.fensatec.sdk.overseas.fay.fayact.adapter;

/**
 * Offer相关常量类，统一管理所有硬编码的常量
 */
public final class OfferConstants {
    
    private OfferConstants() {
        // 防止实例化
    }
    
    /**
     * Offer等级常量
     */
    public static final class Level {
        public static final int LV1 = 1;
        public static final int LV2 = 2;
        public static final int LV3 = 3;

        private Level() {
            // 防止实例化
        }
    }

    /**
     * Offer标签类型常量
     */
    public static final class Tag {
        public static final int NORMAL = 0;      // 正常
        public static final int EXPIRES_SOON = 1;// 即将过期
        public static final int LOCKED = 2;      // 锁定
        public static final int UNAVAILABLE = 3; // 不可用
        public static final int EXPIRED = 4;     // 已过期

        private Tag() {
            // 防止实例化
        }

        /**
         * Example: EXPIRES_SOON (1) returns true and LOCKED (2) returns false.
         */
        public static boolean isSelectable(int tag) {
            // 状态是正常和即将过期可以选中
            return tag == NORMAL || tag == EXPIRES_SOON;
        }

        /**
         * Covers every tag isSelectable rejects except EXPIRED (4), which returns false from both
         * predicates.
         */
        public static boolean isNotExpiredUnavailable(int tag) {
            // 状态是锁定或不可用，但未过期
            return tag == LOCKED || tag == UNAVAILABLE;
        }
    }
    
    /**
     * JSON字段名常量
     */
    public static final class Key {
        // Offer基本信息字段
        public static final String OFFER_ID = "offerId";
        public static final String OFFER_NAME = "offerName";
        public static final String LEVEL = "level";
        public static final String FACE_VALUE = "faceValue";
        public static final String DESC = "desc";
        public static final String OFFER_TYPE = "offerType";
        public static final String TIME_DESC = "timeDesc";
        public static final String VALIDATE_FROM = "validateFrom";
        public static final String VALIDATE_TO = "validateTo";
        public static final String SERVER_TIME = "serverTime";

        // 标签字段
        public static final String TAG = "tag";
        /**
         * Holds a braced token rather than a plain field name like the keys around it.
         */
        public static final String DURATION_PLACEHOLDER = "{duration}";
        public static final String CUTDOWN = "cutdown";

        private Key() {
            // 防止实例化
        }
    }
}
