package com.fensatec.constants;

/**
 * <p> Description :元数据标签常量类.(元数据字段可配置在 AndroidManifest.xml 的 application 标签下。) </p>
 */
public class MetaDataConstants {

    //应用的唯一标识
    public static final String FN_APP_ID = "FN_APP_ID";

    //游戏渠道id
    public static final String FN_CHANNEL_ID = "FN_CHANNEL_ID";

    //游戏子渠道id
    public static final String FN_SUB_CHANNEL_ID = "FN_SUB_CHANNEL_ID";

    //SDK请求域名
    public static final String FN_DOMAIN = "FN_DOMAIN";

    //开发测试环境的FN_DOMAIN
    public static final String FN_DOMAIN_TEST = "FN_DOMAIN_TEST";

    //游戏平台
    public static final String FN_GAME_PLATFORM = "FN_GAME_PLATFORM";

    //SDK版本号名称
    public static final String FN_VERSION = "FN_VERSION";

    //Unity SDK 标识
    public static final String FN_UNITY_SDK = "FN_UNITY_SDK";

    //客服界面 帮助链接
    public static final String FN_CUSTOMER_HELP_REQUEST_LINK = "FN_CUSTOMER_HELP_REQUEST_LINK";

    //客服 反馈参数 游戏code
    public static final String FN_CUSTOMER_HELP_GAME_CODE = "FN_CUSTOMER_HELP_GAME_CODE";

    //客服 反馈参数 游戏平台id
    public static final String FN_CUSTOMER_HELP_GAME_PLATFORM = "FN_CUSTOMER_HELP_GAME_PLATFORM";

    //客服 反馈参数 SDK的版本号
    public static final String FN_CUSTOMER_HELP_SDK_VERSION = "FN_CUSTOMER_HELP_SDK_VERSION";

    //客服 反馈参数 SDK的版本
    public static final String FN_CUSTOMER_HELP_SDK_EDITION = "FN_CUSTOMER_HELP_SDK_EDITION";

    //跳转的界面类名
    public static final String FN_MAIN_ACTIVITY = "FN_MAIN_ACTIVITY";

    /**
     * 是否为调试模式
     */
    public static final String FN_DEBUG = "FN_DEBUG";

    /**
     * 浮窗账号绑定控制
     */
    public static final String FN_FLOAT_WINDOW_BIND_CONTROL = "FN_FLOAT_WINDOW_BIND_CONTROL";

    /**
     * 浮窗账号注销控制
     */
    public static final String FN_FLOAT_WINDOW_DEL_ACCOUNT_CONTROL = "FN_FLOAT_WINDOW_DEL_ACCOUNT_CONTROL";

    /**
     * 是否支持快捷登录
     */
    public static final String FN_QUICK_KEY = "FN_QUICK_KEY";

    /**
     * 浮窗账号关注入口控制
     */
    public static final String FN_FLOAT_WINDOW_FOLLOW_CONTROL = "FN_FLOAT_WINDOW_FOLLOW_CONTROL";

    /**
     * 自动登录控制
     */
    public static final String FN_AUTO_LOGIN = "FN_AUTO_LOGIN";

    /**
     * 控制支付回调中的提示开关
     */
    public static final String FN_PAY_CALLBACK_TIPS_CONTROL = "FN_PAY_CALLBACK_TIPS_CONTROL";

    /**
     * taptap登录所需参数 分配的应用id
     */
    public static final String FN_TAPTAP_CLIENT_ID = "FN_TAPTAP_CLIENT_ID";

    /**
     * taptap登录所需参数 应用分配的Token
     */
    public static final String FN_TAPTAP_CLIENT_TOKEN = "FN_TAPTAP_CLIENT_TOKEN";

    /**
     * 控制游戏登录回调中 提示开关
     */
    public static final String FN_LOGIN_CALLBACK_TIPS_CONTROL = "FN_LOGIN_CALLBACK_TIPS_CONTROL";
}
