/*
 * Holds the current login session in one process-wide instance and saves parts of it through
 * SharedPreUtil. A login response goes into initUserInfo, which copies its fields, merges the
 * bind-status map, settles the zone region and device ID against stored values, and saves the last
 * uid, ztDeviceId and login type. getLoginUserInfo later builds the outgoing user object from
 * those fields. A role object is kept in a static field, which this class creates, replaces or
 * resets. The list of recently used accounts (newest first, trimmed to three on save) is stored as
 * a JSON array string and is re-read on every access.
 */
package com.fensatec.user;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.fensatec.FNContext;
import com.fensatec.bean.FNAccountInfo;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.common.log.FNLog;
import com.fensatec.conf.ConfigHelp;
import com.fensatec.conf.GameCnfV1;
import com.fensatec.net.ProbeManager;
import com.fensatec.notifier.FNLoginUserinfo;
import com.fensatec.util.FNUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FNUserinfo {
    private static final String TAG = "FNUserinfo";
    /**
     * Created lazily by getInstance; every caller shares this one object.
     */
    private static FNUserinfo smInstance = null;
    /**
     * Static and shared by all callers; getInstance creates it, initRole and initRoleInfo replace
     * it, and resetUserInfo resets it.
     */
    private static FNRoleinfo roleInfo = null;
    /**
     * In-memory cache of the persisted device ID; empty means it has not been loaded or saved yet,
     * and getDeviceId then reads storage.
     */
    private String fnDeviceId = "";
    public String Token = "";
    public String ztDeviceId = ""; //中台的deviceid
    public String ztSession = ""; // 中台的sessionid
    /**
     * Both new-device and new-user flags stay true until initDeviceInfo or initUserInfo sets them.
     */
    public boolean IsNewDevice = true;
    public boolean IsNewUser = true;
    public String FnUid = "";
    public String Nick = "";
    public String Avatar = "";
    public int fcmAge = 0;
    public String ChannelId = "";
    public String PlatDeviceId = "";
    public String PlatId = "";
    /**
     * Keeps its previous value when a login response carries login_type 0 or 8.
     */
    public int LoginType = 0;
    public long LoginAt = 0;
    public String Ads = "";
    public String Adspos = "";
    public String pubKey = "";
    public boolean IsReportedOpenid = false;
    public boolean IsBindWx = false;
    public boolean IsBindTel = false;
    // 是否需要二次绑定
    public boolean needBind;
    // 二次绑定登录返回的 accountAmt
    public int pAmt;
    /**
     * Keys are login types as strings, for example "3"; entries are merged across logins until
     * resetUserInfo replaces the map.
     */
    private Map<String, Boolean> bindStatus = new HashMap<>();
    public String thirdBindOpenid = "";
    public String Openid = "";
    public String UnionId = "";
    public String MiniOpenid = "";
    public String giftCode = "";
    // zoneRegion是大区id
    public int zoneRegion = 0;
    // 各个国家google要求同意信息
    // eea 欧洲经济区受 GDPR 约束
    public boolean eea = false;
    public boolean ad_personalization = false;
    public boolean ad_user_data = false;

    /**
     * FNUserinfo单例
     *
     * @return
     */
    public static FNUserinfo getInstance() {
        // The null check is repeated inside the lock so that two threads racing here create only
        // one instance.
        if (smInstance == null) {
            synchronized (FNUserinfo.class) {
                if (smInstance == null) {
                    smInstance = new FNUserinfo();
                }
                // Creating the role together with the singleton means LevelUp has a role object to
                // write to after the first getInstance call.
                if (roleInfo == null) {
                    FNUserinfo.getRoleinfo();
                }
            }
        }
        return smInstance;
    }

    /**
     * 角色单例 获得FNRoleinfo
     *
     * @return
     */
    public static FNRoleinfo getRoleinfo() {
        // Returns the existing role unless none has been created yet.
        if (roleInfo == null) {
            synchronized (FNUserinfo.class) {
                roleInfo = new FNRoleinfo();
            }
        }
        return roleInfo;
    }

    /**
     * 初始化设备信息
     *
     * @param fnDeviceId 设备ID
     * @param token      Token
     * @param isNew      设备是否为新设备
     */
    public void initDeviceInfo(String fnDeviceId, String token, boolean isNew) {
        // saveDeviceId keeps any ID already saved on the device, so the ID passed here only counts
        // when nothing has been stored before.
        saveDeviceId(fnDeviceId);// 保存设备ID
        Token = token;// 设置Token
        IsNewDevice = isNew;// 设置是否为新设备
    }

    /**
     * 初始化用户信息
     *
     * @param jsonObject 用户信息JSON对象
     */
    public void initUserInfo(JSONObject jsonObject) throws JSONException {
        // 不输出完整JSON，避免token等敏感信息进入日志
        Log.d(TAG, "initUserInfo fn_uid = " + jsonObject.optString("fn_uid"));

        // 保存设备ID
        saveDeviceId(jsonObject.optString("fn_deviceid"));
        // 设置用户ID
        FnUid = jsonObject.optString("fn_uid");
        // Nickname and avatar are only replaced when the response has a non-empty value, so a
        // response without them keeps the previous values.
        String nick = jsonObject.optString("nickname");
        if (!TextUtils.isEmpty(nick)) {// 设置用户昵称
            Nick = nick;
        }
        String avatar = jsonObject.optString("headimgurl");// 设置用户头像
        if (!TextUtils.isEmpty(avatar)) {// 设置用户头像
            Avatar = avatar;
        }
        ChannelId = jsonObject.optString("channel_id");// 设置渠道id
        PlatDeviceId = jsonObject.optString("plat_deviceid");// 设置平台设备ID
        PlatId = jsonObject.optString("plat_id");// 设置平台ID
        Openid = jsonObject.optString("openid");// 设置openid
        // When plat_id is missing, openid stands in for it; for example plat_id "" and openid "o1"
        // give PlatId "o1".
        if (TextUtils.isEmpty(PlatId) && !TextUtils.isEmpty(Openid)) {
            PlatId = Openid;
        }
        UnionId = jsonObject.optString("union_id");// 设置登陆用户的union_id
        MiniOpenid = jsonObject.optString("mini_openid");// 设置用户小程序的openid
        // login_type 为 0 或 8 时不更新登录类型
        int loginType = jsonObject.optInt("login_type");
        // optInt returns 0 for a missing key as well, so an absent login_type also keeps the
        // previous LoginType.
        if (loginType != 0 && loginType != 8) {// 登录类型
            LoginType = loginType;
        }
        LoginAt = jsonObject.optLong("login_at");// 设置用户的登录时间
        // IsReportedOpenid is taken from the is_new key.
        IsReportedOpenid = jsonObject.optBoolean("is_new");// 设置是否同步openid
        IsBindTel = jsonObject.optBoolean("is_bind_tel");// 设置是否绑定手机号
        IsBindWx = jsonObject.optBoolean("is_bind_wx");// 设置是否绑定微信
        IsNewUser = jsonObject.optBoolean("is_new_user");// 是否是新用户 true:是 false:否
        ztDeviceId = jsonObject.optString("zt_deviceid");// 设置用户的中台设备ID
        ztSession = jsonObject.optString("zt_session");// 设置用户的中台session
        // optString gives "" for a missing mt_key, so the token set by initDeviceInfo is replaced
        // even when the response has none.
        Token = jsonObject.optString("mt_key");// 设置用户的token
        pubKey = jsonObject.optString("pubKey");// 设置pubKey
        needBind = jsonObject.optBoolean("needBind");// 设置是否需要二次绑定
        pAmt = jsonObject.optInt("pAmt");// 设置二次绑定登录返回的 accountAmt
        // A zone region already saved on the device takes precedence over the server value; see
        // updateZoneRegion.
        updateZoneRegion(jsonObject.optInt("zoneRegion"));// 设置zoneRegion
        GameCnfV1.getInstance().updateHomeUrl(jsonObject.optString("home"));// 更新home地址
        fcmAge = jsonObject.optInt("fcm_age", 0);// 防沉迷年龄
        // 以下渠道不处理账号绑定状态
        String gamePlatform = FNUtils.getApplicationMetaData("FN_GAME_PLATFORM");
        // No platform meta-data counts as an unlisted platform.
        switch (null == gamePlatform ? "" : gamePlatform) {
            // For these platforms bindStatus is left unchanged, so it keeps whatever earlier
            // logins or setBindStatus put there.
            case "DouYin":
            case "Goat":
            case "HuaWei":
            case "JueFeng":
                break;
            default:// 其他渠道 获取账号bind状态
                // Entries are added to the existing map rather than replacing it, so keys absent
                // from this response keep their earlier values.
                JSONObject accBindStatus = jsonObject.optJSONObject("acc_bind_status");
                if (accBindStatus != null) {
                    Iterator<String> keys = accBindStatus.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // optBoolean yields false for a value that is not a boolean or the text
                        // true/false.
                        Boolean value = accBindStatus.optBoolean(key);
                        bindStatus.put(key, value);
                    }
                }

                // 若登录类型不是 1，则将该登录类型的绑定状态置为 true
                if (LoginType != 1) {
                    // For example, LoginType 3 stores "3" as true, and getLoginUserInfo then
                    // reports the user as bound.
                    bindStatus.put(String.valueOf(LoginType), true);
                }
                break;
        }

        // These keys are written on every login; delLastLoginType is the only method here that
        // removes the saved login type.
        Context applicationContext = FNContext.getInstance().getApplicationContext();
        // 将该用户的 uid、设备 id、登录类型等存至到共享参数中
        SharedPreUtil.putString(applicationContext, "usr.login.lastUid", FnUid);
        SharedPreUtil.putString(applicationContext, "ztDeviceId", ztDeviceId);
        SharedPreUtil.putInt(applicationContext, "usr.login.lastLoginType", LoginType);
        String probeUrl = jsonObject.optString("probeUrl");
        // The probe starts only when FNUtils.checkLink accepts the URL; it is given as a
        // one-element list.
        if (FNUtils.checkLink(probeUrl)) {
            ProbeManager.getInstance().startUrlProbe(Collections.singletonList(probeUrl));
        }
    }

    // 清除上次登录类型
    public static void delLastLoginType() {
        Context applicationContext = FNContext.getInstance().getApplicationContext();
        // Removing the key lets later readers see that no previous login type exists.
        if (SharedPreUtil.containsKey(applicationContext, "usr.login.lastLoginType")) {
            SharedPreUtil.removeKey(applicationContext, "usr.login.lastLoginType");
        }
    }

    /**
     * 重置用户信息
     */
    public void resetUserInfo() {
        // Only the listed fields are cleared; Token, the device IDs, LoginType, IsNewUser and the
        // values saved in SharedPreUtil are kept.
        FnUid = "";
        Nick = "";
        Avatar = "";
        ChannelId = "";
        PlatDeviceId = "";
        PlatId = "";
        Openid = "";
        UnionId = "";
        MiniOpenid = "";
        IsReportedOpenid = false;
        // A fresh map drops all bind entries, so checkBindStatus returns false for every type
        // until the next login.
        bindStatus = new HashMap<>();
        pAmt = 0;
        giftCode = "";
        fcmAge = 0;
        zoneRegion = 0;

        // The shared role object is reset in place, not replaced.
        if (roleInfo != null) {
            roleInfo.reset();
        }
    }

    /**
     * 判断用户是否已经登录
     *
     * @return 如果用户已经登录则返回true，否则返回false
     */
    public boolean isLogin() {
        // Login state depends only on FnUid, which initUserInfo sets and resetUserInfo clears.
        return !TextUtils.isEmpty(FnUid);
    }

    /**
     * 升级
     *
     * @param level 新的等级
     */
    public void LevelUp(int level) {
        // Writes the level into the shared role object that getInstance creates or initRole sets.
        roleInfo.Level = level;
    }

    /**
     * 检查绑定状态
     */
    public boolean checkBindStatus(String type) {
        // A missing key returns false, so get never returns null here and the unboxing below does
        // not fail.
        if (!bindStatus.containsKey(type)) {
            return false;
        }
        return bindStatus.get(type);
    }

    /**
     * 设置绑定状态
     *
     * @param type
     * @param status
     */
    public void setBindStatus(String type, boolean status) {
        bindStatus.put(type, status);
    }

    /**
     * 加载已登录过的账户列表信息
     */
    public List<FNAccountInfo> getAccountInfoList() {
        // Always returns a new list; it is empty when nothing is stored or the stored text is not
        // a JSON array.
        List<FNAccountInfo> accountInfoList = new ArrayList<>();
        Context applicationContext = FNContext.getInstance().getApplicationContext();
        String accountInfoListString = SharedPreUtil.getString(applicationContext,
                "accountInfoList", "");
        if (TextUtils.isEmpty(accountInfoListString)) {
            return accountInfoList;
        }
        try {
            JSONArray accountInfoJsonArray = new JSONArray(accountInfoListString);
            for (int i = 0; i < accountInfoJsonArray.length(); i++) {
                JSONObject accountInfoObject = accountInfoJsonArray.optJSONObject(i);
                // Entries that are not JSON objects are skipped rather than failing the whole
                // list.
                if (accountInfoObject != null) {
                    FNAccountInfo accountInfo = new FNAccountInfo();
                    accountInfo.setAccount(accountInfoObject.optString("uid"));// 设置账户
                    accountInfo.setLoginType(accountInfoObject.optInt("loginType"));// 设置登录类型
                    accountInfo.setLoginTime(accountInfoObject.optString("loginTime"));// 设置登录时间
                    // 将账户信息添加到账户信息列表中
                    accountInfoList.add(accountInfo);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return accountInfoList;
    }

    /**
     * 将已登录过的账号信息存入到sp中(最多存入三个账号信息)
     *
     * @param account   账户(本质是 fnUid)
     * @param loginType 登录类型
     * @param loginTime 登录时间
     */
    public void saveAccountInfoList(String account, int loginType, String loginTime) {
        List<FNAccountInfo> accountInfoList = getAccountInfoList();// 账号选择弹窗中已登录过的账号信息列表（最多保留 3 条记录）

        // 判断账号列表中是否有 account 这条记录，若有则直接删除
        for (FNAccountInfo accountInfo : accountInfoList) {
            // Removing and then breaking at once keeps the for-each from going on over a changed
            // list, and only the first match is dropped.
            if (accountInfo.getAccount().equals(account)) {
                accountInfoList.remove(accountInfo);
                break;
            }
        }

        // 考虑到账号选择弹窗只显示三条账号信息
        if (accountInfoList.size() >= 3) {
            accountInfoList.remove(2);
        }

        // [新] 在首条记录中添加新数据
        FNAccountInfo fnAccountInfo = new FNAccountInfo(account, loginType, loginTime);
        // Inserting at index 0 keeps the list newest first.
        accountInfoList.add(0, fnAccountInfo);

        // 转成 JSON 格式字符串，存入到共享参数中
        String updatedAccountInfoList = accountInfo2JsonString(accountInfoList);
        Context applicationContext = FNContext.getInstance().getApplicationContext();
        SharedPreUtil.putString(applicationContext, "accountInfoList",
                updatedAccountInfoList);
    }

    /**
     * 将账号列表信息转为 json 字符串格式
     *
     * @param accountInfoList
     */
    private static String accountInfo2JsonString(List<FNAccountInfo> accountInfoList) {
        // An empty list is stored as "", which getAccountInfoList reads back as no accounts.
        if (accountInfoList == null || accountInfoList.isEmpty()) {
            return "";
        }
        JSONArray accountInfoJsonArray = new JSONArray();
        try {
            for (FNAccountInfo accountInfo : accountInfoList) {
                JSONObject accountInfoJsonObject = new JSONObject();
                accountInfoJsonObject.put("uid", accountInfo.getAccount());
                accountInfoJsonObject.put("loginType", accountInfo.getLoginType());
                accountInfoJsonObject.put("loginTime", accountInfo.getLoginTime());
                accountInfoJsonArray.put(accountInfoJsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return accountInfoJsonArray.toString();
    }

    /**
     * 删除以前申请过的账号(根据 account 来确定的)
     *
     * @param account【fnUid】
     */
    public void deleteAccountInfo(String account) {
        List<FNAccountInfo> list = getAccountInfoList();// 已登录过的账号信息列表【最多保留 3 条】

        Iterator<FNAccountInfo> iterator = list.iterator();
        while (iterator.hasNext()) {
            FNAccountInfo accountInfo = iterator.next();
            // Only the first entry with this account is removed; if none matches, the unchanged
            // list is written back.
            if (accountInfo.getAccount().equals(account)) {
                iterator.remove();
                break; // 只移除第一条匹配的记录
            }
        }

        // 转为 JSON 格式字符串，存入到共享参数中
        String updatedAccountInfoList = accountInfo2JsonString(list);
        Context applicationContext = FNContext.getInstance().getApplicationContext();
        SharedPreUtil.putString(applicationContext, "accountInfoList",
                updatedAccountInfoList);
    }

    /**
     * 清除账号选择列表中的数据
     */
    public void clearAccountInfo() {
        FNLog.d(TAG, "清理账号选择列表数据");
        Context applicationContext = FNContext.getInstance().getApplicationContext();
        // 移除该值
        SharedPreUtil.removeKey(applicationContext, "accountInfoList");
    }

    /**
     * 保存openid和refresh_token
     *
     * @param jsonObject 登录结果JSON对象
     */
    public void saveAutoLoginInfo(JSONObject jsonObject) {
        String openid = jsonObject.optString("openid");// 获取openid
        String refresh_token = jsonObject.optString("refresh_token");// 获取refresh_token
        Context applicationContext = FNContext.getInstance().getApplicationContext();
        // Saves the current FnUid next to the tokens, so it holds a useful value only after
        // initUserInfo has set it.
        SharedPreUtil.putString(applicationContext, "fnUid", getInstance().FnUid);
        SharedPreUtil.putString(applicationContext, "openid", openid);
        SharedPreUtil.putString(applicationContext, "refresh_token", refresh_token);
    }

    /**
     * 获取保存的openid和refresh_token
     *
     * @return 一个包含openid和refresh_token的Map
     */
    public Map<String, String> getAutoLoginInfo() {
        Context applicationContext = FNContext.getInstance().getApplicationContext();
        // 创建一个新的HashMap对象
        Map<String, String> hashMap = new HashMap<>();
        // 将openid和refresh_token添加到HashMap中
        hashMap.put("openid", SharedPreUtil.getString(applicationContext, "openid", ""));
        hashMap.put("refresh_token",
                SharedPreUtil.getString(applicationContext, "refresh_token", ""));
        return hashMap;
    }

    /**
     * FN用户设备ID
     *
     * @param fnDeviceId 设备ID
     */
    public void saveDeviceId(String fnDeviceId) {
        // 如果fnDeviceId为空或空字符串，则返回
        if (TextUtils.isEmpty(fnDeviceId)) {
            // Empty IDs are ignored and never overwrite the cache or storage.
            return;
        }
        // 如果fnDeviceId等于当前值，则返回
        if (fnDeviceId.equals(this.fnDeviceId)) {
            FNLog.i(TAG, "saveDeviceId >> 设备ID未改变，无需保存");
            return;
        }

        Context applicationContext = FNContext.getInstance().getApplicationContext();
        // 如果applicationContext为空，则返回
        if (applicationContext == null) {
            return;
        }
        // Test and production environments keep separate stored IDs under different keys.
        String key = ConfigHelp.isTestEnv() ? "fnDeviceIdTest" : "fnDeviceId";
        String localDeviceId = SharedPreUtil.getString(applicationContext, key, "");
        // 如果已存在fnDeviceId，则返回,避免第二次调用initDeviceInfo时覆盖
        if (!TextUtils.isEmpty(localDeviceId)) {
            // A stored ID always wins: with "A" stored, a call with "B" sets the cache to "A" and
            // storage stays "A".
            this.fnDeviceId = localDeviceId;
            return;
        }

        // Reached only when nothing was stored for this key, so the first non-empty ID saved is
        // the one kept.
        SharedPreUtil.putString(applicationContext, key, fnDeviceId);
        this.fnDeviceId = fnDeviceId;
        FNLog.i(TAG, "saveDeviceId >> 持久化存储" + " key:" + key + " fnDeviceId:" + fnDeviceId);
    }

    /**
     * 获取设备ID
     *
     * @return 返回设备ID
     */
    public String getDeviceId() {
        // Returns the cached ID first and reads storage only when the cache is empty.
        if (!TextUtils.isEmpty(fnDeviceId)) {
            return fnDeviceId;
        }

        Context applicationContext = FNContext.getInstance().getApplicationContext();
        // Without a context the empty cache is returned as it is.
        if (applicationContext == null) {
            return fnDeviceId;
        }

        String key = ConfigHelp.isTestEnv() ? "fnDeviceIdTest" : "fnDeviceId";
        // The result is cached, so later calls skip the storage read; it may be "" if nothing was
        // ever saved.
        fnDeviceId = SharedPreUtil.getString(applicationContext, key, "");

        return fnDeviceId;
    }

    /**
     * 获取登录用户信息
     *
     * @return FNLoginUserinfo
     */
    public FNLoginUserinfo getLoginUserInfo() {
        String uid = FnUid;

        // if current user is login with mini game. replace to open_id as uid
        if (!TextUtils.isEmpty(MiniOpenid)) {
            // For example, FnUid "u1" with MiniOpenid "m1" gives uid "m1".
            uid = MiniOpenid;
            FNLog.i(TAG, "getLoginUserInfo >> 微小账号互通 Uid采用MiniOpenId "
                    + " MiniOpenid:" + MiniOpenid + " FnUid:" + FnUid);
        }

        // Passes the fnDeviceId field rather than getDeviceId, so the ID is empty unless
        // saveDeviceId or getDeviceId has already filled the cache.
        FNLoginUserinfo userinfo = new FNLoginUserinfo(uid, Nick, Avatar, Token, fnDeviceId, LoginType);
        userinfo.openId = this.Openid;// openId
        // Bound when any entry is true. After initUserInfo with LoginType other than 1 on a
        // non-listed platform, that login type's entry is true.
        userinfo.isBind = getInstance().bindStatus != null && getInstance().bindStatus.containsValue(true);// 是否绑定
        return userinfo;
    }

    /**
     * 更新zoneRegion
     *
     * @param serverRegion 服务器区域
     */
    private void updateZoneRegion(int serverRegion) {
        // A stored region always wins. For example, none stored and server 5 gives 5 and saves it;
        // a later server value of 7 still gives 5.
        Context applicationContext = FNContext.getInstance().getApplicationContext();
        // 检查是否存在zoneRegion
        if (SharedPreUtil.containsKey(applicationContext, "zoneRegion")) {
            // 如果存在，则获取zoneRegion
            zoneRegion = SharedPreUtil.getInt(applicationContext, "zoneRegion",
                    serverRegion);
        } else {
            // 如果不存在，则将zoneRegion保存到SharedPreferences中
            zoneRegion = serverRegion;
            // 如果zoneRegion小于等于0，则不保存
            if (zoneRegion <= 0) {
                return;
            }
            SharedPreUtil.putInt(applicationContext, "zoneRegion", zoneRegion);
        }
    }

    public String getGoogleDMA() {
        // Builds a JSON object from the three consent flags, for example
        // {"eea":false,"ad_personalization":false,"ad_user_data":false}.
        JSONObject googleDMA = new JSONObject();
        try {
            googleDMA.put("eea", eea);// 欧洲经济区受 GDPR 规定的约束
            googleDMA.put("ad_personalization", ad_personalization);// 是否启用广告个性化功能
            googleDMA.put("ad_user_data", ad_user_data);// 是否启用广告用户数据功能
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return googleDMA.toString();
    }

    public int getZoneRegion() {
        return zoneRegion;
    }

    /**
     * 初始化渠道
     *
     * @param channelId 渠道
     */
    public void initChannelType(String channelId) {
        ChannelId = channelId;
    }

    /**
     * 初始化角色信息
     *
     * @param roleinfo 角色信息
     */
    public void initRole(FNRoleinfo roleinfo) {
        // Accepts null as well, which would leave getRoleinfo to create a new role on its next
        // call.
        roleInfo = roleinfo;
    }

    /**
     * 初始化角色信息
     *
     * @param roleinfo 角色信息
     */
    public void initRoleInfo(FNRoleinfo roleinfo) {
        // Unlike initRole, a null role is ignored and the current role is kept.
        if (roleinfo == null) {
            return;
        }

        roleInfo = roleinfo;
    }
}
