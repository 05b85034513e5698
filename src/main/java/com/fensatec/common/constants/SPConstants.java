/*
 * Holds the key names for values kept in local key-value storage. These cover per-provider sign-in
 * tokens and IDs, account lists, device identifiers, role and zone data, environment flags and
 * update-prompt bookkeeping. Only the strings matter at runtime, so changing one stops the code
 * from finding data saved under the old name.
 */
package com.fensatec.common.constants;

public class SPConstants {

    /**
     * These name the stored per-provider public keys; the constants are only lookup names, not key
     * material.
     */
    public static final String APPLE_PUB_KEY = "apple_pubKey";
    public static final String GOOGLE_PUBKEY = "google_pubKey";
    public static final String KAKAO_PUBKEY = "kakao_pubKey";

    public static final String ACCOUNT_LOGIN_INFO_LIST = "accountLoginInfoList";

    public static final String FN_UID = "fnUid";

    public static final String OPEN_ID = "openid";

    public static final String ACCOUNT_INFO_LIST = "accountInfoList";



    /**
     * These keys use dotted names, unlike the rest. A new key must still differ from every
     * existing one, because a duplicate string would make two settings overwrite each other.
     */
    public static final String LAST_UID = "usr.login.lastUid";

    public static final String LAST_LOGIN_TYPE = "usr.login.lastLoginType";

    public static final String FACEBOOK_ID = "facebook_id";

    public static final String GOOGLE_ID = "google_id";

    public static final String GOOGLE_USERNAME = "google_username";

    public static final String GOOGLE_PASSWORD = "google_password";

    public static final String GOOGLE_ACCESS_TOKEN = "google_access_token";

    public static final String RESTART_SHOW_LOGIN = "restartShowLogin";

    public static final String APPLE_CODE = "apple_code";

    public static final String FACEBOOK_TOKEN = "facebook_token";

    public static final String REFRESH_TOKEN = "refresh_token";

    public static final String FACEBOOK_EXPIRES = "facebook_expires";
    public static final String FACEBOOK_ANON_ID = "facebook_anon_id";
    public static final String AGREEMENT_STATUS = "agreementStatus";

    public static final String KAKAO_ACCESS_TOKEN = "kakao_access_token";

    public static final String KAKAO_ID_TOKEN = "kakao_id_token";

    public static final String FLOAT_BALL_LEFT_MARGIN_PX = "floatBallLeftMarginPX";
    public static final String FLOAT_BALL_TOP_MARGIN_PX = "floatBallTopMarginPX";

    public static final String FIREBASE_TOKEN = "firebase_token";
    public static final String FIREBASE_APP_INSTANCE_ID = "firebase_app_instance_id";

    public static final String ZT_DEVICE_ID = "ztDeviceId";


    public static final String ROLE_ID = "roleId";
    public static final String ZONE_ID = "zoneId";
    public static final String ZONE_REGION = "zoneRegion";

    /**
     * Test-environment counterpart of DEVICE_ID, kept under a separate key so the two identifiers
     * never overwrite each other.
     */
    public static final String DEVICE_ID_TEST = "fnDeviceIdTest";
    /**
     * 正式环境的唯一标识
     */
    public static final String DEVICE_ID = "fnDeviceId";

    /**
     * Each advertising or device identifier below has its own key, so one can be cleared without
     * touching the others.
     */
    public static final String OAID = "oaid";

    /**
     * The stored key is the mixed-case "GpsAdid". Lookups are case-sensitive, so use the constant
     * rather than retyping the string.
     */
    public static final String GPS_AD_ID = "GpsAdid"; // GPS_ADID

    public static final String VAID = "vaid";

    public static final String AAID = "aaid";

    public static final String MAC = "mac";

    public static final String ANDROID_ID = "android_id";

    /**
     * 测试环境
     */
    public static final String ACTIVE_TEST_ENV = "activeTestEnv";

    /**
     * 本地缓存登录账号
     */
    public static final String LOCAL_CACHE_LOGIN_ACCOUNT_NAME = "loginAccountName";
    /**
     * 本地缓存登录账号密码
     */
    public static final String LOCAL_CACHE_LOGIN_ACCOUNT_PWD = "loginAccountPwd";

    /**
     * 本地缓存登录手机号
     */
    public static final String LOCAL_CACHE_LOGIN_TEL = "loginTel";

    /**
     * 本地缓存手机号登录的Token
     */
    public static final String LOCAL_CACHE_LOGIN_TEL_TOKEN = "loginTelToken";

    /**
     * 本地缓存手机号登录的Token过期时间戳
     */
    public static final String LOCAL_CACHE_LOGIN_TEL_TOKEN_EXPIRED = "loginTelTokenExpired";

    /**
     * 是否已读取协议
     */
    public static final String LOCAL_CACHE_PRIVACY = "isReadPrivacy";

    public static final String ADJUST_ID = "adjustId";

    public static final String REVIEW_HAS_CONFIRM = "review_has_confirm"; // 审核更新是否已确认

    public static final String FORCE_UPDATE_LAST_NO_PROMPTS_TTL = "force_update_last_no_prompts_ttl"; // 强制更新上次不再提示时间

    public static final String REVIEW_LAST_DATE = "review_last_date"; // 上次审核日期

    public static final String REVIEW_DAILY_COUNT = "review_daily_count"; // 每日审核次数
}
