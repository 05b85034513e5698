/*
 * Holds community and website links parsed from the game's JSON config and forwards the same JSON
 * to AiHelpCnf. GameConf.initConf calls Init. All getters return null until Init runs; after that,
 * a key missing from the config yields "". homeUrl is read from the config only outside the
 * overseas environment, and updateHomeUrl can replace it later with any non-empty value.
 */
package com.fensatec.conf;

import android.text.TextUtils;

import com.fensatec.FNContext;
import com.fensatec.common.log.FNLog;

import org.json.JSONObject;

public class GameCnfV1 {
    private static final String TAG = "GameCnfV1";

    // 单例
    private static GameCnfV1 instance;

    /**
     * Lazily creates the instance with a double null check, locking on FNContext.class rather than
     * on this class.
     */
    public static GameCnfV1 getInstance() {
        if (instance == null) {
            synchronized (FNContext.class) {
                if (instance == null) {
                    instance = new GameCnfV1();
                }
            }
        }
        return instance;
    }

    private String fanPageId;
    private String groupId;
    private String discordUrl;
    private String twitterUrl;
    private String naverUrl;
    private String kakaoUrl;
    private String homeUrl;
    
    public void Init(JSONObject data) {
        FNLog.d(TAG, "Init >> data:" + data);

        // AiHelp settings live in the same JSON under "aihelp", so they are parsed from it here.
        AiHelpCnf.getInstance().init(data);

        JSONObject fbConf = data.optJSONObject("fb");
        // Without an "fb" object, the page and group ids keep their previous values (null on the
        // first call).
        if (fbConf != null) {
            fanPageId = fbConf.optString("page");
            groupId = fbConf.optString("group");
        }

        //非海外环境从配置获取官网链接
        if (!ConfigHelp.isOverseasEnv()) {
            // This depends on ConfigHelp.initFlags having run. Before it runs, isOverseasEnv is
            // false and the home link is always read.
            homeUrl = data.optString("home");
            FNLog.i(TAG, "Init >> homeUrl:" + homeUrl);
        }
        
        // Keys missing from the config become "", replacing any earlier link.
        discordUrl = data.optString("discord");
        twitterUrl = data.optString("twitter");
        naverUrl = data.optString("naver");
        kakaoUrl = data.optString("kakao");
    }

    public void updateHomeUrl(String url) {
        // A null or empty url is ignored, keeping the current homeUrl.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        
        homeUrl = url;
        FNLog.i(TAG, "updateHomeUrl >> homeUrl:" + homeUrl);
    }

    public String getDiscordUrl() {
        return discordUrl;
    }

    public String getFanPageId() {
        return fanPageId;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getHomeUrl() { return homeUrl; }
    public String getKakaoUrl() {
        return kakaoUrl;
    }

    public String getNaverUrl() {
        return naverUrl;
    }

    public String getTwitterUrl() {
        return twitterUrl;
    }
}
