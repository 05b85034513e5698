/*
 * Picks the server host the SDK talks to by probing candidates, and runs plain reachability probes
 * on given URLs. A host list is fetched from a routes JSON endpoint, then each host's
 * "/box/app/ping" is hit with POST probes on a worker thread, and the best result is written back
 * through ConfigHelp.setSdkBaseUrl. Every probe builds a ProbeResult with DNS timing, network and
 * RTT statistics and queues it for reporting through FNDataMissions. init must run first, since
 * both speed tests reject calls until isInit is set. Quick and full tests are throttled separately
 * by timestamps guarded by one lock.
 */
package com.fensatec.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.SystemClock;
import android.text.TextUtils;

import com.fensatec.FNContext;
import com.fensatec.callback.IFNSysCallback;
import com.fensatec.common.log.FNLog;
import com.fensatec.common.net.okhttp.Callback;
import com.fensatec.common.net.okhttp.OkHttpUtil;
import com.fensatec.common.runtime.ThreadExecutor;
import com.fensatec.conf.ConfigHelp;
import com.fensatec.missions.FNDataMissions;
import com.fensatec.missions.FNMissions;
import com.fensatec.util.FNUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProbeManager {
    private static final String TAG = "ProbeManager";
    final boolean isNetworkChangeListen = false;
    final boolean isBackgroundSwitchListen = false;
    /**
     * Base probe timeout in ms; the arrival probe and the quick-test acceptance limit both use
     * three times this value (3000 ms by default).
     */
    private static final int PROBE_TIMEOUT = 1000;
    /**
     * Minimum seconds between two speed tests of the same kind on non-cellular networks;
     * CELLULAR_INTERVAL applies when the network type is "cellular".
     */
    private static final int DEFAULT_INTERVAL = 10;
    private static final int CELLULAR_INTERVAL = 30;
    /**
     * Volatile because it is written by init on the calling thread and read by probes running on
     * worker threads.
     */
    private volatile int mProbeTimeout = PROBE_TIMEOUT;
    /**
     * Requests per host in a full speed test and in URL probes; the quick test sends a single
     * request per host.
     */
    private final int DEFAULT_PROBE_COUNT = 5;
    private final int QUICK_PROBE_COUNT = 1;
    /**
     * Wall-clock times (ms) when the last full and quick speed tests were started, read and
     * written only while holding speedTestTimeLock.
     */
    private long mLastSpeedTestTime = 0;
    private long mLastQuickSpeedTestTime = 0;
    private final Object speedTestTimeLock = new Object();

    // 优先只返回一个 IPv4 地址
    private static final Dns SINGLE_IPV4_DNS = hostname -> {
        // An empty lookup result is passed through unchanged; otherwise only one address is
        // returned, so OkHttp has a single address to connect to.
        List<InetAddress> all = Dns.SYSTEM.lookup(hostname);
        if (all.isEmpty()) return all;
        for (InetAddress addr : all) {
            if (addr instanceof Inet4Address) {
                return Collections.singletonList(addr);
            }
        }
        // 找不到 IPv4，返回第一个地址
        return Collections.singletonList(all.get(0));
    };

    // ===================== 配置 =====================
    private String mRoutesApi = "https://routes-static.example/cf/routes.global.prod.json";

    /**
     * Set by init; quickSpeedTest and startSpeedTest report "not init" while it is false.
     */
    private boolean isInit = false;
    private boolean isInBackground = false;

    /**
     * The instance is created on first call by the holder class's static initializer, which the
     * JVM runs once even when several threads call at the same time.
     */
    public static ProbeManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Extra per-host delay in ms applied before each response probe, looked up by getDelay; hosts
     * without an entry get 0.
     */
    private final HashMap<String, Integer> mHostDelays = new HashMap<>();

    private ProbeManager() {
    }

    /**
     * 连接与读取超时均为 timeoutMs 毫秒
     */
    private static OkHttpClient buildOkHttpClient(int timeoutMs) {
        return buildOkHttpClient(timeoutMs, Dns.SYSTEM);
    }

    /**
     * A new client is built per call, so each probe gets its own connection and DNS settings
     * rather than sharing a pool.
     */
    private static OkHttpClient buildOkHttpClient(int timeoutMs, Dns dns) {
        return new OkHttpClient.Builder()
                .dns(dns)
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * 动态设置探测超时时间
     * @param timeoutMs 毫秒
     */
    private void setProbeTimeout(int timeoutMs) {
        // Zero or negative values are rejected so the timeout arithmetic in the probes never works
        // from a non-positive base.
        if (timeoutMs <= 0) {
            FNLog.w(TAG, "setProbeTimeout ignored, invalid timeoutMs:" + timeoutMs);
            return;
        }
        if (mProbeTimeout == timeoutMs) {
            return;
        }

        mProbeTimeout = timeoutMs;
        FNLog.i(TAG, "setProbeTimeout success, timeoutMs:" + timeoutMs);
    }

    /**
     * Can be called more than once; each call resets the timeout to PROBE_TIMEOUT and chooses the
     * routes endpoint again.
     */
    public void init() {
        isInit = true;

        setProbeTimeout(PROBE_TIMEOUT);

        // Endpoint order: the built-in production URL, replaced by the test URL in the test
        // environment, then by the meta-data value for the current environment when it is
        // non-empty.
        if (ConfigHelp.isTestEnv()) {
            mRoutesApi = "https://routes-static.example/cf/routes_test.json";
        }
        // 线路列表地址可由 meta-data 配置，未配置时使用上面的地址
        String routesApi = FNUtils.getApplicationMetaData(ConfigHelp.isTestEnv() ? "FN_ROUTES_API_TEST" : "FN_ROUTES_API");
        if (!TextUtils.isEmpty(routesApi)) {
            mRoutesApi = routesApi;
        }
        ThreadExecutor.getInstance().runOnWorkThread(new Runnable() {
            @Override
            public void run() {
                // Two arrival probes to a fixed external URL; GFW becomes "0" when at least one
                // returned 2xx and "1" when the success rate is 0.
                MeasureStats stats = getInstance().measureArrivalRtt("https://www.google.com", 2);
                FNContext.getInstance().GFW = stats.successRate > 0 ? "0" : "1";
            }
        });
    }

    /**
     * Expects a JSON object whose "data" array holds host names; a null callback stops the request
     * before it is sent.
     */
    private void fetchHostList(final IFNSysCallback<List<String>> callback) {
        if (callback == null) {
            FNLog.w(TAG, "fetchHostList >> callback is null");
            return;
        }
        FNLog.d(TAG, "fetchHostList >> mRoutesApi:" + mRoutesApi);
        OkHttpUtil.get(mRoutesApi, new Callback() {
            @Override
            public void onSuccess(String res) {
                try {
                    final JSONObject json = new JSONObject(res);
                    final JSONArray routeArray = json.optJSONArray("data");
                    // A missing or empty "data" array is reported as an error with code -1 rather
                    // than as an empty success.
                    if (routeArray == null || routeArray.length() == 0) {
                        FNLog.w(TAG, "fetchHostList >> routeList is Empty");
                        callback.onError(-1, "hostList isEmpty");
                        return;
                    }
                    List<String> hostList = new ArrayList<>();
                    for (int i = 0; i < routeArray.length(); i++) {
                        String host = routeArray.optString(i);
                        // Blank entries are dropped, so the delivered list can still be empty when
                        // every entry was blank; both callers check for that.
                        if (!host.isEmpty()) {
                            hostList.add(host);
                        }
                    }

                    callback.onSuccess(hostList);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Parse failures go through onFailed so the caller gets a single onError path
                    // for both network and JSON errors.
                    onFailed(-1, "read error");
                }
            }

            @Override
            public void onFailed(int errorCode, String errorMsg) {
                FNLog.w(TAG, "fetchHostList >> onFailed >> statusCode:" + errorCode + " errorMessage:" + errorMsg);
                callback.onError(errorCode, errorMsg);
            }
        });
    }

    /**
     * Fetches hosts, then after 1 s runs a quick test: one request per host, stopping at the first
     * host that is good enough. The callback may be null.
     */
    public void quickSpeedTest(final IFNSysCallback<String> callback) {
        FNLog.d(TAG, "startSpeedTest >>");
        if (!isInit) {
            if (callback != null) {
                callback.onError(-1, "not init");
            }
            return;
        }

        fetchHostList(new IFNSysCallback<List<String>>() {
            @Override
            public void onSuccess(final List<String> hostList) {
                if (hostList == null || hostList.isEmpty()) {
                    if (callback != null) {
                        callback.onError(-1, "hostList isEmpty");
                    }
                    return;
                }

                // Runs on a worker thread because speedTest blocks on DNS and HTTP calls for every
                // host.
                ThreadExecutor.getInstance().runOnWorkThreadDelayed(new Runnable() {
                    @Override
                    public void run() {
                        speedTest(hostList, QUICK_PROBE_COUNT, true, callback);
                    }
                }, 1000);
            }

            @Override
            public void onError(int code, String s) {
                FNLog.e(TAG, "startSpeedTest >> onError code:" + code + " msg:" + s);
                if (callback != null) {
                    // The original error code is logged only; callers always receive -1.
                    callback.onError(-1, "hostList fetch error");
                }
            }
        });
    }

    /**
     * Same flow as quickSpeedTest, but waits 2 s and probes every host DEFAULT_PROBE_COUNT times
     * to pick the highest score.
     */
    public void startSpeedTest(final IFNSysCallback<String> callback) {
        FNLog.d(TAG, "startSpeedTest >>");
        if (!isInit) {
            if (callback != null) {
                callback.onError(-1, "not init");
            }
            return;
        }

        fetchHostList(new IFNSysCallback<List<String>>() {
            @Override
            public void onSuccess(final List<String> hostList) {
                if (hostList == null || hostList.isEmpty()) {
                    if (callback != null) {
                        callback.onError(-1, "hostList isEmpty");
                    }
                    return;
                }

                ThreadExecutor.getInstance().runOnWorkThreadDelayed(new Runnable() {
                    @Override
                    public void run() {
                        speedTest(hostList, DEFAULT_PROBE_COUNT, false, callback);
                    }
                }, 2000);
            }

            @Override
            public void onError(int code, String s) {
                if (callback != null) {
                    callback.onError(-1, "hostList fetch error");
                }
            }
        });
    }

    /**
     * 测速
     * @param hostList      域名列表
     * @param probeCount    探测次数
     * @param isQuickTest   是否为快速测速
     */
    private void speedTest(List<String> hostList, int probeCount, boolean isQuickTest, final IFNSysCallback<String> callback) {
        // The throttle interval depends on the network type at call time: 30 s on cellular and 10
        // s otherwise.
        int delayInterval;
        if (NetUtil.getNetworkType(FNContext.getInstance().getApplicationContext()).equals("cellular")) {
            delayInterval = CELLULAR_INTERVAL;
        } else {
            delayInterval = DEFAULT_INTERVAL;
        }
        // Check and update happen under one lock, so two concurrent tests of the same kind cannot
        // both pass. Example on Wi-Fi: a quick test at t=0 blocks quick tests until t=10 s, while
        // a full test at t=8 s still runs.
        synchronized (speedTestTimeLock) {
            long thisTime = System.currentTimeMillis();
            long lastTime = isQuickTest ? mLastQuickSpeedTestTime : mLastSpeedTestTime;
            // 距上次测速小于间隔时间，不执行
            if (thisTime - lastTime < delayInterval * 1000) {
                FNLog.w(TAG, "startSpeedTest >> 上次执行时间小于" + delayInterval + "s，不执行");
                if (callback != null) {
                    callback.onError(-1, "上次执行时间小于" + delayInterval + "s，不执行");
                }
                return;
            }
            // The start time is recorded before probing, so a test that finds no usable server
            // still blocks repeats for the full interval.
            if (isQuickTest) {
                mLastQuickSpeedTestTime = thisTime;
            } else {
                mLastSpeedTestTime = thisTime;
            }
        }

        FNLog.d(TAG, "startSpeedTest >> 开始执行探测流程");
        final long speedTestStart = SystemClock.elapsedRealtime();
        NetUtil.printNetworkInterfaces();

        Context context = FNContext.getInstance().getApplicationContext();
        // DNS servers are read once per test and reused for every host's uncached resolution.
        final List<String> systemDnsServers = NetUtil.getSystemDnsServers(context);
        ProbeResult bestResult = null;
        FNLog.v(TAG, "speedTest >> systemDnsServers:" + systemDnsServers);
        for (int i = 0; i < hostList.size(); i++) {
            final String hostName = hostList.get(i);
            final String url = "https://" + hostName + "/box/app/ping";
            ProbeResult result = new ProbeResult(url);
            // 快速测速跳过当前正在使用的域名
            if (isQuickTest && ConfigHelp.getSdkBaseUrl().equals("https://" + result.hostName)) {
                FNLog.w(TAG, "speedTest >> 跳过相同域名 hostName:" + result.hostName);
                continue;
            }
            // Each result carries the time and network context, captured just before that host is
            // probed.
            result.timestampMs = System.currentTimeMillis();
            result.vpn = NetUtil.isUseVpn();
            result.networkType = NetUtil.getNetworkType(context);
            result.carrier = NetUtil.getCarrier(context);
            result.hostIP = getLocalIp();
            // The resolution timing comes from the uncached resolver; hostIP ends up as the first
            // resolved address, or "" when none resolved.
            DNSResolver.DNSResolverResult dnsResolverResult = DNSResolver.getDNSResolveTimeWithoutCache(systemDnsServers, hostName);
            result.dnsCostMs = dnsResolverResult.resolveCostMs;
            FNLog.d(TAG, "dnsCostMs2:" + result.dnsCostMs);
            result.hostIP = dnsResolverResult.ipAddresses != null && dnsResolverResult.ipAddresses.length > 0 ? dnsResolverResult.ipAddresses[0].getHostAddress() : "";

            // Response probes are sequential, so a full test takes about hosts × 5 × (host delay +
            // up to the probe timeout) in the worst case.
            final MeasureStats stats = measureResponseRtt(result.url, probeCount, getDelay(hostName));
            result.avgRttMs = stats.avg;
            result.minRttMs = stats.min;
            result.maxRttMs = stats.max;
            result.jitterMs = stats.jitter;
            result.lossRate = stats.lossRate;
            result.successRate = stats.successRate;
            result.httpCode = stats.httpCode;
            result.score = stats.score;

            FNLog.d(TAG, "speedTest >> result:" + result.toSimpleLog());
            // Every probed host is queued for reporting, including hosts that are not chosen and
            // hosts with a score of 0.
            FNDataMissions.addProbeTaskReportMission(result);

            if (!isQuickTest) {
                // The strict greater-than keeps the earlier host when scores tie, so list order
                // breaks ties.
                if (bestResult == null || result.score > bestResult.score) {
                    bestResult = result;
                }
            } else {
                // Quick test acceptance: score above 0, average RTT under three times the probe
                // timeout (3000 ms by default), and success rate above 50. The first host that
                // passes ends the loop; failing hosts are skipped.
                if (result.score <= 0) {
                    continue;
                }

                if (result.avgRttMs < getProbeTimeout() * 3L) {
                    // 快速验证
                    if (result.successRate > 50) {
                        FNLog.i(TAG, "speedTest >> 快速达标 result:" + result.toSimpleLog());
                        bestResult = result;
                        break;
                    }
                } else {
                    continue;
                }
            }
        }

        // A best result with score 0 or below still counts as no usable server, and the base URL
        // is left unchanged.
        if (bestResult != null && bestResult.score > 0) {
            FNLog.i(TAG, "speedTest >> bestResult:" + bestResult.toSimpleLog());
            // Changes the base URL for later requests; a quick test never picks the host already
            // in use because that host is skipped.
            ConfigHelp.setSdkBaseUrl("https://" + bestResult.hostName);
            if (callback != null) {
                callback.onSuccess("探测到可用服务器:" + bestResult.hostName);
            }
        } else {
            FNLog.e(TAG, "speedTest >> 未探测到可用服务器");
            if (callback != null) {
                callback.onError(-1, "未探测到可用服务器");
            }
        }

        FNLog.v(TAG, "speedTest >> 总耗时:" + (SystemClock.elapsedRealtime() - speedTestStart) + "ms");
    }

    /**
     * Returns 0 for unknown hosts and for null map values.
     */
    private int getDelay(String hostName) {
        int delay = 0;
        if(!mHostDelays.isEmpty()) {
            if (mHostDelays.containsKey(hostName)) {
                Integer value = mHostDelays.get(hostName);
                if (value != null) {
                    delay = value;
                }
            }
        }
        return delay;
    }

    /**
     * Runs urlProbe after 2 s on a worker thread; results are only reported and never change the
     * base URL.
     */
    public void startUrlProbe(List<String> probeUrls) {
        FNLog.d(TAG, "startUrlProbe >>");
        if (probeUrls == null || probeUrls.isEmpty()) {
            return;
        }

        ThreadExecutor.getInstance().runOnWorkThreadDelayed(new Runnable() {
            @Override
            public void run() {
                String currentNetworkType = NetUtil.getNetworkType(FNContext.getInstance().getApplicationContext());
                // Probing stops while the network type is "unknown", since results would describe
                // no usable network.
                if (currentNetworkType.equals("unknown")) {
                    FNLog.e(TAG, "startUrlProbe >> 当前 networkType:" + currentNetworkType);
                    return;
                }

                FNLog.d(TAG, "startUrlProbe >> 开始执行拨测流程");
                urlProbe(probeUrls, DEFAULT_PROBE_COUNT);
            }
        }, 2000);
    }

    /**
     * Unlike speedTest it is not throttled and does not skip any URL; each URL gets a full
     * ProbeResult.
     */
    private void urlProbe(List<String> probeUrls, int probeCount) {
        FNLog.d(TAG, "urlProbe >> probeUrls:" + probeUrls);
        NetUtil.printNetworkInterfaces();
        Context context = FNContext.getInstance().getApplicationContext();
        List<String> systemDnsServers = NetUtil.getSystemDnsServers(context);
        FNLog.d(TAG, "urlProbe >> systemDnsServers:" + systemDnsServers);
        for (int i = 0; i < probeUrls.size(); i++) {
            String url = probeUrls.get(i);
            ProbeResult result = new ProbeResult(url);
            result.timestampMs = System.currentTimeMillis();
            result.vpn = NetUtil.isUseVpn();
            result.networkType = NetUtil.getNetworkType(context);
            result.carrier = NetUtil.getCarrier(context);
            result.hostIP = getLocalIp();
            DNSResolver.DNSResolverResult dnsResolverResult = DNSResolver.getDNSResolveTimeWithoutCache(systemDnsServers, result.hostName);
            result.dnsCostMs = dnsResolverResult.resolveCostMs;
            FNLog.d(TAG, "urlProbe >> dnsCostMs2:" + result.dnsCostMs);
            result.hostIP = dnsResolverResult.ipAddresses != null && dnsResolverResult.ipAddresses.length > 0 ? dnsResolverResult.ipAddresses[0].getHostAddress() : "";

            // Uses GET arrival probes, where any 2xx counts as success, instead of the POST ping
            // check used for server selection.
            final MeasureStats stats = measureArrivalRtt(result.url, probeCount);
            result.avgRttMs = stats.avg;
            result.minRttMs = stats.min;
            result.maxRttMs = stats.max;
            result.jitterMs = stats.jitter;
            result.lossRate = stats.lossRate;
            result.successRate = stats.successRate;
            result.httpCode = stats.httpCode;
            result.score = stats.score;

            FNLog.i(TAG, "urlProbe >> result:" + result.toSimpleLog());
            FNDataMissions.addProbeTaskReportMission(result);
        }
    }

    /**
     * 应答往返时间
     * 本质上是节点延迟探测，衡量节点健康度
     * @param url 探测URL
     * @param count 探测次数
     * @param delay 每次探测前的延迟毫秒数
     * @return MeasureStats 统计数据
     */
    private MeasureStats measureResponseRtt(String url, int count, int delay) {
        FNLog.v(TAG, "measureResponseRtt >> url:" + url + " probeCount:" + count + " delayMs:" + delay);
        // Each probe counts as success only when the response is 2xx, has a body, and that body is
        // JSON with "ret" equal to 0.
        MeasureStats stats = new MeasureStats();

        for (int i = 0; i < count; i++) {
            // The start time is taken before the optional sleep, so the recorded cost includes the
            // delay.
            final long start = SystemClock.elapsedRealtime();
            boolean isSuccess = false;
            try {
                if (delay > 0) {
                    FNLog.w(TAG, "measureResponseRtt >> 延迟 delayMs:" + delay);
                    Thread.sleep(delay);
                }
                // The delay is taken out of the timeout budget with a 10 ms floor. Example: a 1000
                // ms timeout with a 300 ms delay gives 700 ms; a 1200 ms delay gives 10 ms.
                int timeoutMs = Math.max(10, getProbeTimeout() - delay); // 减去延迟 最短也要10ms
                OkHttpClient client = buildOkHttpClient(timeoutMs);
                // 请求参数
                Map<String, String> params = FNMissions.createBaseParaMap();
                FormBody.Builder body = new FormBody.Builder();
                if (!params.isEmpty()) {
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        String key = entry.getKey();
                        if (key == null) continue;
                        String value = entry.getValue();
                        body.add(key, value != null ? value : "");
                    }
                }
                Request request = new Request.Builder()
                        .url(url)
                        .post(body.build())
                        .build();
                try (Response response = client.newCall(request).execute()) {
                    final long cost = SystemClock.elapsedRealtime() - start;
                    // The cost and HTTP code are recorded for every response, even one that later
                    // fails the JSON check, so RTT stats can include non-2xx answers.
                    stats.addCost(response.code(), cost);
                    // response.isSuccessful() 只判断 HTTP 2xx
                    if (response.isSuccessful() && response.body() != null) {
                        // 解析 Json 格式为 {"ret"：0是成功}
                        String bodyString = response.body().string();
                        // A non-JSON body throws here and is caught below, so that probe counts as
                        // a failure.
                        JSONObject jsonObject = new JSONObject(bodyString);
                        int ret = jsonObject.optInt("ret", -1);
                        isSuccess = ret == 0;
                    }
                }
            } catch (Throwable t) {
                // Timeouts, I/O errors, JSON errors and interruption of the sleep all end up here
                // and count as failures.
                FNLog.w(TAG,"measureResponseRtt >> url:" + url + " request fail e:" + t);
            }

            FNLog.i(TAG, "measureResponseRtt >> 测速结果 url:" + url + "#" + i + " result: " + (isSuccess ? "success" : "fail"));
            if (isSuccess) {
                stats.success++;
            } else {
                stats.fail++;
            }
        }
        // finish computes the derived statistics from the collected costs and counts, so it must
        // run after the last probe.
        stats.finish();
        return stats;
    }

    /**
     * 到达成功率测速
     * 本质上是端到端可达测速，反映真实可达效果
     * @param url 拨测URL
     * @param count 探测次数
     * @return MeasureStats 统计数据
     */
    public MeasureStats measureArrivalRtt(String url, int count) {
        MeasureStats stats = new MeasureStats();
        // One client is shared by all probes in this call, with a three-times timeout (3000 ms by
        // default) and IPv4-first single-address DNS.
        OkHttpClient client = buildOkHttpClient(getProbeTimeout() * 3, SINGLE_IPV4_DNS);
        for (int i = 0; i < count; i++) {
            final long start = SystemClock.elapsedRealtime();
            boolean isSuccess = false;

            // A request with no method set is sent as GET with no body; the response is closed by
            // try-with-resources.
            try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                final long cost = SystemClock.elapsedRealtime() - start;
                stats.addCost(response.code(), cost);
                // response.isSuccessful() 只判断 HTTP 2xx
                isSuccess = response.isSuccessful();
            } catch (Throwable t) {
                FNLog.w(TAG, "measureArrivalRtt >> url:" + url + " request fail e:" + t);
            }
            FNLog.i(TAG, "measureArrivalRtt >> 测速结果 url:" + url + "#" + i + " result: " + (isSuccess ? "success" : "fail"));
            if (isSuccess) {
                stats.success++;
            } else {
                stats.fail++;
            }
        }
        stats.finish();
        return stats;
    }

    /**
     * Measures TCP connect time only; costs are recorded without an HTTP code, and each attempt
     * opens and closes its own socket.
     */
    private MeasureStats measureTcpRtt(String host, int port, int count, int timeoutMs) {
        MeasureStats stats = new MeasureStats();

        for (int i = 0; i < count; i++) {
            final long start = SystemClock.elapsedRealtime();
            boolean success = false;

            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(host, port), timeoutMs);
                // The cost is recorded only after the connect succeeds, so failed attempts add
                // only to the fail count.
                stats.addCost(SystemClock.elapsedRealtime() - start);
                success = true;
                FNLog.i(TAG, "measureTcpRtt >> success host:" + host + ":" + port + " #" + i);
            } catch (Exception e) {
                FNLog.w(TAG, "measureTcpRtt >> fail host:" + host + ":" + port + " #" + i + " " + e.getMessage());
            }

            if (success) {
                stats.success++;
            } else {
                stats.fail++;
            }
        }
        stats.finish();
        return stats;
    }

    /**
     * Returns the resolve time in ms through the system resolver, or -1 when resolution throws; a
     * cached answer can make this close to 0.
     */
    private long measureDnsCost(String host) {
        long start = SystemClock.elapsedRealtime();
        try {
            InetAddress[] addrs = InetAddress.getAllByName(host);
            for (InetAddress addr : addrs) {
                FNLog.i(TAG, "dns resolve " + host + " -> " + addr.getHostAddress());
            }
        } catch (Exception e) {
            FNLog.w(TAG, "dns fail " + host + " " + e.getMessage());
            return -1;
        }
        return SystemClock.elapsedRealtime() - start;
    }

    /**
     * Resolves the device's own host name, returning "" when that lookup throws.
     */
    private String getLocalIp() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception ignored) {
            return "";
        }
    }

    private void startListening(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return;
        // Only one callback is registered at a time; a second call returns without registering
        // again.
        if (networkCallback != null) {
            FNLog.w(TAG, "already listening network changes");
            return;
        }
        // Both callbacks start a full speed test with no callback; the throttle in speedTest
        // limits how often network changes trigger one.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                FNLog.i(TAG, "network available >> network:" + NetUtil.getNetworkTypeFromNetwork(context, network));
                FNLog.i(TAG, "network available >> 当前:" + NetUtil.getNetworkType(context));
                startSpeedTest(null);
            }

            @Override
            public void onLost(Network network) {
                super.onLost(network);
                FNLog.e(TAG, "network lost >> network:" + NetUtil.getNetworkTypeFromNetwork(context, network));
                FNLog.e(TAG, "network lost >> 当前:" + NetUtil.getNetworkType(context));
                startSpeedTest(null);
            }
        };
        // A default NetworkRequest is used, so the callback follows any network that matches the
        // default request rather than a single transport.
        cm.registerNetworkCallback(new NetworkRequest.Builder().build(), networkCallback);
        FNLog.i(TAG, "start listening network changes");
    }

    /**
     * Needs the same instance that startListening stored; does nothing if no callback is
     * registered.
     */
    private void stopListening(Context context) {
        if (networkCallback != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return;

            try {
                cm.unregisterNetworkCallback(networkCallback);
                FNLog.i(TAG, "stop listening network changes");
            } catch (Exception e) {
                FNLog.e(TAG, "stopListening error", e);
            }
            // Cleared even when unregistering throws, so a later startListening can register a new
            // callback.
            networkCallback = null;
        }
    }

    public void onPause() {
    }

    public void onResume() {
    }

    /**
     * Volatile read, so worker threads see the latest value set through setProbeTimeout.
     */
    public int getProbeTimeout() {
        return mProbeTimeout;
    }

    private static class SingletonHolder {
        private static final ProbeManager INSTANCE = new ProbeManager();
    }
}
