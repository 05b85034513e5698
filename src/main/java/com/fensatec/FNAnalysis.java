/*
 * Collects game analytics: it turns game events (loading done, player register, login, level-up
 * and logout, ad video events) into report missions queued through FNMissions, and passes ad
 * events to every provider in its list. Providers come either straight through addAnalysisProvider
 * or from factories registered with addAnalysisFactory, which addProviderFromFactory runs against
 * the FNContext singleton; each added provider is also registered as an FNContext plugin.
 * onLoadingComplete measures the load time from gameLaunchTime into appLoadDuration, and
 * onPlayerRegister and onPlayerLogin send that value, so loading must finish before them for a
 * nonzero duration to go out.
 */
package com.fensatec;

import com.fensatec.common.log.FNLog;
import com.fensatec.conf.ConfigHelp;
import com.fensatec.missions.FNDataMissions;
import com.fensatec.missions.FNMissions;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏SDK事件统计类
 */
@SuppressWarnings("unused")
public class FNAnalysis {
    private static final String TAG = FNAnalysis.class.getSimpleName();
    /**
     * Ordered provider list; addAnalysisProvider keeps it free of duplicates by equals, and
     * forEachProviders walks it in insertion order.
     */
    protected List<IAnalysisProvider> providers = new ArrayList<>();

    // 数据统计, 游戏启动时间
    public long gameLaunchTime = 0;
    // 数据统计, 游戏开始加载时间
    public long gameStartTime = 0;
    // 数据统计, 游戏加载耗时
    public long appLoadDuration = 0;
    // 数据统计, 游戏进入前台时间
    public long lastResumeTime = 0;
    // 数据统计, 游戏进入后台时间
    public long lastPauseTime = 0;
    /**
     * Held in a HashSet, so registering the same factory twice has no effect, and
     * addProviderFromFactory does not visit factories in registration order.
     */
    Set<IAnalysisProviderFactory> analysisProviderFactories = new HashSet<>();

    // 上报整合
    public void reportGoodsBehavior(JSONObject extraInfo) {
        try {
            // Goods and growth reports share the goods_flow endpoint, and only the event_type
            // written here tells them apart; the caller's JSONObject is changed in place.
            extraInfo.put("event_type", "goods");
            FNMissions.reportActivityBehavior(extraInfo, "/stats/report/goods_flow", null);
        } catch (JSONException e) {
            // If put fails, the report is skipped and only the stack trace is printed.
            e.printStackTrace();
        }
    }

    public void reportGrowthBehavior(JSONObject extraInfo) {
        try {
            extraInfo.put("event_type", "growth");
            FNMissions.reportActivityBehavior(extraInfo, "/stats/report/goods_flow", null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void reportActivityBehavior(JSONObject extraInfo) {
        // Unlike goods and growth reports, no event_type is added; the object goes to the
        // game_activity endpoint as given.
        FNMissions.reportActivityBehavior(extraInfo, "/stats/report/game_activity", null);
    }

    public void addAnalysisFactory(IAnalysisProviderFactory factory) {
        analysisProviderFactories.add(factory);
    }

    /**
     * FNContext runs this inside its guarded application-create step, after the singleton exists;
     * a factory that returns null adds nothing.
     */
    public void addProviderFromFactory() {
        for (IAnalysisProviderFactory factory : analysisProviderFactories) {
            IAnalysisProvider provider = factory.create(FNContext.getInstance());
            if (provider != null)
                addAnalysisProvider(provider);
        }
    }

    public void addAnalysisProvider(IAnalysisProvider p) {
        if (!providers.contains(p))
            providers.add(p);
        // Runs even when the provider is already in the list; FNContext.addPlugin does its own
        // contains check, so no duplicate is added there either.
        FNContext.getInstance().addPlugin(p);
    }

    public void forEachProviders(IProviderHandler handler) {
        // Index loop over the live list with size() read on each pass, so a provider added by a
        // handler during the loop is also visited.
        for (int i = 0; i < providers.size(); ++i) {
            handler.handleProvider(providers.get(i));
        }
    }

    public void onLoadingComplete() {
        FNLog.d(TAG, "onLoadingComplete");
        // 加载时长统计
        Date now = new Date();
        // Skipped when gameLaunchTime was never set, since subtracting 0 would give the whole
        // epoch time.
        if (gameLaunchTime != 0) {
            // Example: launch at 10,000 ms and completion at 25,500 ms gives 15,500 ms, which is
            // stored; a 75,000 ms gap is dropped and appLoadDuration keeps its previous value, 0
            // if never set.
            long passedMilliseconds = now.getTime() - gameLaunchTime;
            // 限制统计数据为1分钟以内, 否则没意义
            if (passedMilliseconds < (60 * 1000)) {
                appLoadDuration = passedMilliseconds;
                FNLog.d(TAG, "game loading duration: " + appLoadDuration + "ms");
            }
        }
    }

    public void onPlayerRegister() {
        FNLog.d(TAG, "onPlayerRegister >>");
        // Sends whatever appLoadDuration holds, which is 0 if onLoadingComplete did not measure a
        // load time.
        FNMissions.addAppLoadTimeReportMission(appLoadDuration);
    }

    public void onPlayerLogin() {
        FNLog.d(TAG, "onPlayerLogin >>");

        FNMissions.addAppLoadTimeReportMission(appLoadDuration);
        // The open-id report is queued only in the overseas environment; the load-time and UID
        // reports are queued in both.
        if (ConfigHelp.isOverseasEnv()) FNDataMissions.addOpenIdReportMission();
        FNMissions.addPlayerUIDReportMission();
    }

    public void onPlayerLevelUp() {
        FNLog.d(TAG, "onPlayerLevelUp >>");
        FNMissions.addPlayerLevelReportMission();
    }

    public void onPlayerLogout() {
        FNLog.d(TAG, "onPlayerLogout >>");
    }

    public void onADVideoButtonShow(String adPlacement) {
        FNLog.d(TAG, "onADVideoButtonShow >>");
        // Providers are told before the mission is queued; the play start and complete events
        // below reach providers only, with no mission.
        forEachProviders(provider -> provider.onADVideoButtonShow(adPlacement));
        FNMissions.addAdVideoButtonShowReportMission(adPlacement);
    }

    public void onADVideoPlayStart(String adPlacement, String adNetwork) {
        FNLog.d(TAG, "onADVideoPlayStart >>");
        forEachProviders(provider -> provider.onADVideoPlayStart(adPlacement, adNetwork));
    }

    public void onADVideoPlayComplete(String adPlacement, String adNetwork) {
        FNLog.d(TAG, "onADVideoPlayComplete >>");
        forEachProviders(provider -> provider.onADVideoPlayComplete(adPlacement, adNetwork));
    }

    /**
     * Called by forEachProviders once for each provider in the list.
     */
    public interface IProviderHandler {
        void handleProvider(final IAnalysisProvider provider);
    }

    /**
     * Builds a provider for the given SDK context; returning null means no provider is added.
     */
    public interface IAnalysisProviderFactory {
        IAnalysisProvider create(FNContext fnContext);
    }

}
