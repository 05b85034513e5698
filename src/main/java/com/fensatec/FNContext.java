/*
 * Keeps process-wide SDK runtime state in a lazily built singleton: the FNAnalysis instance, a
 * background-thread handler, a main-thread handler, the plugin list, and identifiers and flags
 * read across the SDK. Game events such as loading complete, login, register, level-up and logout
 * arrive here and go first to FNLifecycleBroadcast, then to FNAnalysis.
 * onLifecycleApplicationCreate must run first, as FNApplication does, because
 * getApplicationContext returns null until it stores the Application, and the preference-backed
 * getters and setters use that context. Some identifiers are cached in memory, written to shared
 * preferences when set and read back on first get.
 */
package com.fensatec;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import androidx.lifecycle.LifecycleObserver;

import com.fensatec.broadcast.IFNPlugin;
import com.fensatec.callback.IFNCompleteCallback;
import com.fensatec.common.data.ChannelUtil;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.common.log.FNLog;
import com.fensatec.conf.ConfigHelp;
import com.fensatec.conf.GameConf;
import com.fensatec.lifecycles.FNActivityLifecycleCallbacks;
import com.fensatec.lifecycles.FNLifecycleBroadcast;
import com.fensatec.missions.FNMissions;
import com.fensatec.net.ProbeManager;
import com.fensatec.user.FNRoleinfo;
import com.fensatec.user.FNUserinfo;
import com.fensatec.util.FNUtils;
import com.fensatec.util.ProcessUtil;
import com.fensatec.util.device_id.FNDeviceIdManager;
import com.fensatec.util.device_id.FNDeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * FN SDK 运行时环境类,
 * 所有内存中运行的变量或数据都集中存储到此类.
 * Initialize 阶段一部分数据在内存中, 一部分数据持久化到文件中.
 */
public class FNContext implements LifecycleObserver {

    /**
     * When empty, getChannelSubPackageId calls ChannelUtil.getWalleChannel on every call; that
     * result is not stored here.
     */
    public static String channelSubPackageId = "";

    public interface IPluginHandler {
        void handlePlugin(IFNPlugin plugin);
    }

    private static final String TAG = FNContext.class.getSimpleName();
    //广告声明回调变量
    private static String adClickId = "";

    /**
     * Holder idiom: the nested class, and so the singleton, is initialized on the first
     * getInstance call, and class initialization guarantees it is built only once.
     */
    private static final class InstanceHolder {
        static final FNContext Instance = new FNContext();
    }

    private final FNAnalysis analysis;
    private final Handler bgThreadHandler;
    private final Handler uiThreadHandler;


    public static FNContext getInstance() {
        return InstanceHolder.Instance;
    }

    public void addPlugin(IFNPlugin p) {
        // A plugin that equals one already present is ignored.
        if (!plugins.contains(p))
            plugins.add(p);
    }

    public Activity getGameActivity() {
        return FNActivityLifecycleCallbacks.getInstance().getCurMainActivity();
    }

    public static String getAppChannel() {
        // Example: FN_CHANNEL_ID "a" with FN_SUB_CHANNEL_ID "b" gives "a-b"; with no sub channel
        // it gives "a"; with no channel it gives "" even when a sub channel is set.
        String channel = FNUtils.getApplicationMetaData("FN_CHANNEL_ID");
        if (TextUtils.isEmpty(channel)){
            return "";
        }
        String subChannel = FNUtils.getApplicationMetaData("FN_SUB_CHANNEL_ID");
        if (TextUtils.isEmpty(subChannel)){
            return channel;
        } else {
            return channel + "-" + subChannel;
        }
    }

    public static String getFnPackageId(){
        // Reads only the sub channel meta-data, turning a missing value into ""; the main channel
        // is not checked.
        String subChannel = FNUtils.getApplicationMetaData("FN_SUB_CHANNEL_ID");
        if (TextUtils.isEmpty(subChannel)){
            return "";
        } else {
            return subChannel;
        }
    }

    public static String getChannelSubPackageId() {
        if (TextUtils.isEmpty(channelSubPackageId)){
            String channelSubPackage = ChannelUtil.getWalleChannel(getInstance().getApplicationContext());
            if (TextUtils.isEmpty(channelSubPackage)){
                return "";
            } else {
                return channelSubPackage;
            }
        } else {
            return channelSubPackageId;
        }
    }

    /**
     * Null or empty ids are ignored, so a set value can only be replaced by another non-empty one.
     */
    public static void setAdClickId(String adClickId) {
        if (TextUtils.isEmpty(adClickId)){
            return;
        }
        FNContext.adClickId = adClickId;
    }

    public static boolean hasCustomerService = false;

    public static int protect = 0; //是否通过ace方式打包：值为0说明未ace出包，值为1说明通过ace出包

    public static boolean isDebug = false;//是否开Debug模式, 可在AndroidManifest.xml中通过"FN_DEBUG" 进行设置

    private String pushInfo = "";
    private String adSourceName = "";
    private String deeplinkQuery = "";
    /**
     * Created by addSdkInfo on first use; getSdkInfo returns this same map, so a caller's changes
     * to it show up here.
     */
    private HashMap<String,Object> sdkInfo;

    private Application application;
    private boolean isInitialized;
    private boolean isFirstOpen = false;
    private static boolean isPrivacyEnabled;

    public static boolean isCheckPrivacy = false;
    public static boolean isReadPrivacy = false;
    public static boolean agreePrivacy = true;
    //sdk是否调用过onPrivacyAuthorization接口
    public static boolean sdkCheckPrivacy = false;

    public void setPrivacyEnabled(boolean privacyEnabled) {
        // agreePrivacy is always written as the inverse: enabling privacy sets it false, disabling
        // sets it true.
        isPrivacyEnabled = privacyEnabled;
        agreePrivacy = !isPrivacyEnabled;
    }

    public static boolean isLoginCbHolded = false; //是否已经缓存了登陆回调
    public String IPV6 = "";
    /**
     * Filled through addPlugin, which FNAnalysis also calls for every provider it adds.
     */
    private final List<IFNPlugin> plugins = new ArrayList<>();

    public String GoogleAccountCountryCode = ""; // 通过 GoogleAccount 获取的账号区域码
    public String GFW = "0";
    public String InstallReferrer = "";
    public String currentThirdBindOpenid = "";

    private String anonId = "";
    private String faid = "";
    /**
     * 0 means not set; setFsid accepts only positive values.
     */
    private long fsid = 0;

    /**
     * Runs once, from the holder. Starts a dedicated looper thread for the background handler; the
     * posted log runs on that thread once its looper starts. FNAnalysis's constructor does not
     * call getInstance, which matters because the singleton is still being built here.
     */
    private FNContext() {
        HandlerThread bgThread = new HandlerThread("FNAnalysisWorkerThread");
        bgThread.start();
        bgThreadHandler = new Handler(bgThread.getLooper());
        uiThreadHandler = new Handler(Looper.getMainLooper());
        bgThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                FNLog.d(TAG, "FNContext background thread started");
            }
        });
        analysis = new FNAnalysis();
        FNLog.d(TAG, "FNContext Singleton instance created");
    }

    public void setPushInfo(String pushStar) {
        FNLog.d(TAG, "setPushInfo >> pushStar:" + pushStar);
        // First non-empty value wins: empty input is ignored, and once pushInfo is set, later
        // calls leave it unchanged.
        if (TextUtils.isEmpty(pushStar)) {
            return;
        }

        if (!TextUtils.isEmpty(pushInfo)) {
            return;
        }
        pushInfo = pushStar;
        FNLog.i(TAG, "setPushInfo >> pushInfo:" + pushInfo);
    }

    public String getPushInfo() {
        FNLog.d(TAG, "getPushInfo >> pushInfo:" + pushInfo);
        return pushInfo;
    }

    public void setAdSourceName(String adSource) {
        FNLog.d(TAG, "setAdSourceName >> adSourceName:" + adSource);
        // Unlike setPushInfo, this setter and setDeeplinkQuery store any value, including null or
        // empty.
        adSourceName = adSource;
    }

    public String getAdSourceName() {
        FNLog.d(TAG, "getAdSourceName >> adSourceName:" + adSourceName);
        return adSourceName;
    }

    public void setDeeplinkQuery(String query) {
        FNLog.d(TAG, "setDeeplinkQuery >> deeplinkQuery:" + query);
        deeplinkQuery = query;
    }

    public String getDeeplinkQuery() {
        FNLog.d(TAG, "getDeeplinkQuery >> deeplinkQuery:" + deeplinkQuery);
        return deeplinkQuery;
    }

    public void addSdkInfo(String key,Object obj) {
        FNLog.d(TAG, "addSdkInfo >> key:" + key+" value:"+obj);
        if (sdkInfo == null) {
            sdkInfo = new HashMap<>();
        }
        try {
            // A later value under the same key replaces the earlier one.
            sdkInfo.put(key,obj);
        }catch (Exception e){
            FNLog.e(TAG, "addSdkInfo >> exception:" + e.getMessage());
            return;
        }
    }

    public HashMap<String, Object> getSdkInfo() {
        FNLog.d(TAG, "getSdkInfo >>");
        if(sdkInfo == null){
            // With nothing added yet, a new empty map is returned and not kept, so it is not the
            // map addSdkInfo later fills.
            return new HashMap<>();
        }
        return sdkInfo;
    }

    public static boolean isNeedShowRealName() {
        // True only when the game config asks for real-name checks and the user has not yet passed
        // one.
        return GameConf.needRealName && !GameConf.isRealNamed;
    }

    /*********数据统计区********/
    public String getAnonId() {
        // Memory first, then shared preferences; an empty stored value leaves the cache empty, so
        // the next call reads preferences again.
        if (!TextUtils.isEmpty(anonId)) {
            return anonId;
        }
        anonId = SharedPreUtil.getString(getInstance().getApplicationContext(), "facebook_anon_id", "");
        return anonId;
    }

    public void setAnonId(String id) {
        if (TextUtils.isEmpty(id)) {
            return;
        }
        anonId = id;
        // Written to preferences so a later process start can get it back through getAnonId; empty
        // ids never overwrite a stored one.
        SharedPreUtil.putString(getInstance().getApplicationContext(), "facebook_anon_id", anonId);
    }

    public String getFaid() {
        // Same memory-then-preferences lookup as getAnonId, under its own preference key.
        if (!TextUtils.isEmpty(faid)) {
            return faid;
        }
        faid = SharedPreUtil.getString(getInstance().getApplicationContext(), "firebase_app_instance_id", "");
        return faid;
    }

    public void setFaid(String id) {
        if (TextUtils.isEmpty(id)) {
            return;
        }
        faid = id;
        SharedPreUtil.putString(getInstance().getApplicationContext(), "firebase_app_instance_id", faid);
    }

    public void setFsid(Long id) {
        // Null, zero and negative ids are ignored, leaving the previous value.
        if (id != null && id > 0) {
            fsid = id;
        }
    }

    public void onLoadingComplete() {
        FNLog.d(TAG, "onLoadingComplete");
        // Broadcast first, then analysis; the player events below keep this order, while
        // onCreateRole only broadcasts.
        FNLifecycleBroadcast.getInstance().onLoadingComplete();
        analysis.onLoadingComplete();
    }

    public void onCreateRole() {
        FNLog.d(TAG, "onCreateRole >>");
        FNLifecycleBroadcast.getInstance().onCreateRole();
    }

    public void onLogin(FNRoleinfo roleinfo) {
        FNLog.d(TAG, "onLogin >> roleInfo:" + roleinfo);
        // The role goes to FNUserinfo before any listener is told of the login.
        FNUserinfo.getInstance().initRole(roleinfo);
        FNLifecycleBroadcast.getInstance().onPlayerLogin();
        analysis.onPlayerLogin();
    }

    public void onPlayerRegister() {
        FNLog.d(TAG, "onPlayerRegister >>");
        FNLifecycleBroadcast.getInstance().onPlayerRegister();
        analysis.onPlayerRegister();
    }

    public void onPlayerLevelUp() {
        FNLog.d(TAG, "onPlayerLevelUp >>");
        FNLifecycleBroadcast.getInstance().onPlayerLevelUp();
        analysis.onPlayerLevelUp();
    }

    public void onPlayerLogout() {
        FNLog.d(TAG, "onPlayerLogout()");
        FNLifecycleBroadcast.getInstance().onPlayerLogout();
        analysis.onPlayerLogout();
    }

    public boolean getIsFirstOpen(){
        return isFirstOpen;
    }

    public void setIsNewDevice(boolean isFirst){
        FNLog.d(TAG,"TestLogin3 setIsNewDevice:"+isFirst);
        // Lets callers override the result that checkIsNewDevice stored.
        isFirstOpen = isFirst;
    }

    private void checkIsNewDevice(){
        // Only called from onLifecycleApplicationCreate after application is stored, so this
        // context is set.
        Context context = FNContext.getInstance().getApplicationContext();
        // 检查是否首次打开游戏
        String fnDeviceIdKey = ConfigHelp.isTestEnv() ? "fnDeviceIdTest" : "fnDeviceId";
        isFirstOpen = !SharedPreUtil.containsKey(context, fnDeviceIdKey);
        FNLog.d(TAG,"TestLogin1 checkIsNewDevice isFirstOpen:"+isFirstOpen);

        // 判断 adjust 这个值如果存在则认为不是第一次打开
        if(isFirstOpen){
            // A device counts as new only when both the device-id key and the adjustId key are
            // absent.
            isFirstOpen = !SharedPreUtil.containsKey(context, "adjustId");
            FNLog.d(TAG,"TestLogin2 checkIsNewDevice isFirstOpen:"+isFirstOpen);
        }
    }

    void onLifecycleApplicationCreate(Application application) {
        // Fast path outside the lock; the check is repeated inside it so two threads racing here
        // initialize only once.
        if (isInitialized) {
            return; // double check
        }
        FNLog.d(TAG, "FNContext onLifecycleApplicationCreate");
        synchronized (this) {
            if (isInitialized) {
                return;
            }
            // Set before the steps below, so the early return for secondary processes still marks
            // the context initialized and nothing is retried.
            isInitialized = true;
            FNLog.e(TAG, "FNContext initialize");
            this.application = application;

            // Runs in every process, before the main-process check.
            checkIsNewDevice();

            // 不需要在多进程重复初始化
            if (!ProcessUtil.isMain(application)) {
                FNLog.d(TAG, "not_main_thread");
                // Secondary processes stop here with application and isFirstOpen set, but without
                // lifecycle callbacks, privacy and debug flags, providers or the plugin onCreate
                // broadcast.
                return;
            }

            /** 加载隐私政策设置的isReadPrivacy*/
            isReadPrivacy =SharedPreUtil.getBoolean(application, "isReadPrivacy",false);

            this.application.registerActivityLifecycleCallbacks(FNActivityLifecycleCallbacks.getInstance());
            // Only the exact string "true" turns debug on; any other value, or none, sets it
            // false.
            isDebug = "true".equals(FNUtils.getApplicationMetaData("FN_DEBUG"));

            // 判断是否是ACE加固方式出包
            if (FNUtils.checkAce(this.application)){
                protect = 1;
                FNLog.i(TAG, "当前是ACE加固方式出包！protect:" + protect);
            } else {
                FNLog.w(TAG,"注意包体安全！");
            }

            // 初始化打点工具类
            analysis.addProviderFromFactory();

            // 运行插件的onCreate
            FNLifecycleBroadcast.getInstance().onLifecycleApplicationCreate();

            // 执行查询 IPV6 请求，仅国服
            if (!ConfigHelp.isOverseasEnv())
                FNMissions.addQueryIPV6Mission();
        }
    }

    public void initDeviceInfo() {
        FNLog.d(TAG, "initDeviceInfo >>");
        // Uses FNApplication's stored context rather than this.application.
        FNDeviceInfo.getInstance().init(FNApplication.getAppContext());
        // The account query and update check wait until the device id is ready; overseas builds
        // also start ProbeManager and pass 2 to the account query, other builds pass 5.
        FNDeviceIdManager.getInstance().initDeviceId(new IFNCompleteCallback() {
            @Override
            public void Done() {
                FNLog.d(TAG, "FNDeviceIdManager Done");
                if (ConfigHelp.isOverseasEnv()) {
                    ProbeManager.getInstance().init();
                    FNMissions.addQueryAccountInfoMission(null, 2);
                } else {
                    FNMissions.addQueryAccountInfoMission(null, 5);
                }
                FNAppUpdate.checkUpdate();
            }
        });
    }

    public void setOverseaInit () {
        // Only the overseas environment goes on; elsewhere the call just logs and returns.
        if (!ConfigHelp.isOverseasEnv()) {
            FNLog.d(TAG, "setOverseaInit");
            return;
        }
        InitOverseas();
    }

    private static void InitOverseas() {
        // Broadcasts privacy authorization as granted (true) to lifecycle listeners.
        FNLifecycleBroadcast.getInstance().onPrivacyAuthorization(true);
    }

    public static String getAdClickId() {
        return adClickId;
    }

    public String generateStandAloneGameUID() {
        return "";
    }

    public FNAnalysis getAnalysis() {
        return analysis;
    }

    public Context getApplicationContext() {
        // Null until onLifecycleApplicationCreate has run.
        return application;
    }

    public Handler getBgThreadHandler() {
        return bgThreadHandler;
    }

    public long getFsid() {
        return fsid;
    }

    public List<IFNPlugin> getPlugins() {
        // Returns the live list, not a copy.
        return plugins;
    }

    public Handler getUiThreadHandler() {
        return uiThreadHandler;
    }
}
