/*
 * Static store for server-supplied game settings: support ids, update info, anti-addiction (fcm)
 * state, push text, forum switch, login-type list, postback and delayed-payment data. initConf
 * parses the game config and passes the same JSON to initFcmCnf and GameCnfV1. initLoginInfo
 * parses a login response and stores phone-login tokens through SharedPreUtil. The fields are
 * public and mutable. Each call overwrites only the fields that method assigns; all others keep
 * their earlier values.
 */
package com.fensatec.conf;

import android.content.Context;
import android.text.TextUtils;

import com.fensatec.FNContext;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.common.log.FNLog;
import com.fensatec.util.Minor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameConf {
    private static final String TAG = "GameConf";

    public static String CsGhId;
    public static String ForumGhId;
    public static String qqGroupNum;
    public static String qqGroupUrl;
    public static String MandatoryUpdateVersion;// 强制更新最小版本号
    public static String UpdateUrl;// 更新地址
    public static String ReleaseNote;

    public static boolean  isRealNamed;
    public static boolean  needRealName;
    /**
     * This stays true only until initFcmCnf runs. There, optBoolean turns a missing "can_login"
     * into false.
     */
    public static boolean  canLogin = true;
    public static Minor minorLevel = Minor.ADULT;// 默认为成年人
    /**
     * This stays -1 until initFcmCnf runs. There, optInt turns a missing "cutdown" into 0.
     */
    public static int cutdown = -1;
    public static int fcmStich;

    public static boolean isForceUpdate;// 是否强制更新

    public static String PushTitle;
    public static String PushContent;

    //论坛开关
    public static boolean openForum = false;

    public static boolean isClientPostback = false;//是否客户端回调，默认服务器回调
    /**
     * After initLoginInfo, a missing "register_ttl" becomes 0, not -1.
     */
    public static int postbackTtl = -1; //注册回调ttl，-1表示尚未获取

    public static JSONArray delayPayList; // 延迟支付列表

    //登录方式列表
    public static List<Integer> loginTypeList = null;

    public static boolean isCloseBind = false;//是否关闭绑定

    /**
     * 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms, which is three days.
     */
    public static final long NO_PROMPTS_DURATION = 3 * 24 * 60 * 60 * 1000L;

    public static void initConf(JSONObject data) {
        CsGhId = data.optString("cs_gh_id");
        ForumGhId = data.optString("forum_gh_id");
        qqGroupNum = data.optString("qq_group_num");
        qqGroupUrl = data.optString("qq_group_url");

        MandatoryUpdateVersion = data.optString("mandatory_update_version");
        UpdateUrl = data.optString("update_url");
        ReleaseNote = data.optString("release_note");

        // initFcmCnf also writes isRealNamed, as does initLoginInfo, so whichever of the two runs
        // last decides its value.
        initFcmCnf(data);

        PushTitle = data.optString("push_title");
        PushContent = data.optString("push_text");
      
        openForum = data.optBoolean("app_forum_switch");
      
        GameCnfV1.getInstance().Init(data);


        //存在loginTypeList时使用其登录方式列表，否则置空
        if(data.has("loginTypeList") && !data.isNull("loginTypeList")){
            JSONArray jsonLoginTypeList = data.optJSONArray("loginTypeList");
            if(jsonLoginTypeList != null){
                loginTypeList = new ArrayList<>();
                for (int i = 0; i< jsonLoginTypeList.length(); i++){
                    // optInt yields 0 for entries that are not numbers.
                    loginTypeList.add(jsonLoginTypeList.optInt(i));
                }
                //检查上次登录方式是否仍在列表中，不在则清除
                Context context = FNContext.getInstance().getApplicationContext();
                // 0 means no login type was saved, so nothing is checked or removed.
                int lastLoginType = SharedPreUtil.getInt(context, "usr.login.lastLoginType", 0);
                // 登录方式19按4处理
                if (lastLoginType == 19) {
                    lastLoginType = 4;
                }
                // For example, with a saved 19 and the list [4, 7], the value becomes 4, which is
                // contained, so it is kept. A saved 5 with the same list causes the key to be
                // removed.
                if (lastLoginType != 0 && !loginTypeList.contains(lastLoginType)) {
                    FNLog.w(TAG, "loginTypeList >> not contain last login type, lastLoginType:" + lastLoginType);
                    SharedPreUtil.removeKey(context, "usr.login.lastLoginType");
                }
            } else {
                loginTypeList = null;
            }
        }else{
            loginTypeList = null;
        }
        FNLog.d(TAG,"loginTypeList:" + loginTypeList);

    }

    public static void initLoginInfo(JSONObject data) {
        isRealNamed = data.optBoolean("is_real_named");

        // optInt gives 0 when the key is missing, replacing the initial -1.
        postbackTtl = data.optInt("register_ttl");
        if(data.has("delay_pay_list") && !data.isNull("delay_pay_list")){
            delayPayList = data.optJSONArray("delay_pay_list");
        }
        else {
            delayPayList = null;
        }
        FNLog.d(TAG, postbackTtl + ",ttl");

        // 保存Tel登录信息
        saveTelLoginTokenInfo(data);

        isCloseBind = data.optBoolean("isCloseBind");

        // reviewPopupCount keeps its current value (10 at first) unless the response supplies one.
        if(data.has("reviewPopupCount") && !data.isNull("reviewPopupCount")){
            reviewPopupCount = data.optInt("reviewPopupCount");
        }
    }

    public static void initFcmCnf(JSONObject data) {
        isRealNamed = data.optBoolean("is_real_named");
        needRealName = data.optBoolean("need_real_name");
        canLogin = data.optBoolean("can_login");
        cutdown = data.optInt("cutdown");
        fcmStich = data.optInt("fcm");

        // A missing "minor_level" reads as 0 and, like any unlisted code, maps to ADULT.
        switch (data.optInt("minor_level")) {
            case 1:
                minorLevel = Minor.OVER16;
                break;
            case 2:
                minorLevel = Minor.OVER8;
                break;
            case 3:
                minorLevel = Minor.UNDER8;
                break;
            default:
                minorLevel = Minor.ADULT;
                break;
        }
    }

    // 保存登录信息
    public static void saveTelLoginTokenInfo(JSONObject data) {
        int login_type = data.optInt("login_type");
        // Only login type 4 stores tokens. Responses for other login types leave the previously
        // stored tokens untouched.
        if (login_type != 4) {
            return;
        }

        Context context = FNContext.getInstance().getApplicationContext();
        SharedPreUtil.putString(context, "loginTelToken", data.optString("refresh_token"));
        SharedPreUtil.putString(context, "loginTelTokenExpired", data.optString("refresh_token_expired_at"));

        String tel = data.optString("tel");
        // An empty tel keeps the previously stored loginTel, even though the tokens above were
        // just replaced.
        if (TextUtils.isEmpty(tel)) {
            return;
        }
        SharedPreUtil.putString(context, "loginTel", tel);
    }

    public static boolean IsClientPostback(){
        return isClientPostback;
    }
    
    /**
     * The flag can only be switched on; nothing in this class resets it to false.
     */
    public static void  setClientPostback(){
        isClientPostback = true;
    }
   
   //评价数据
    public static int reviewPopupCount = 10;
}
