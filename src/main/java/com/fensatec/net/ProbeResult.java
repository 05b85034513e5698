/*
 * Holds one probe's outcome and its network environment in public fields, which callers fill in
 * and toSimpleLog prints back as a single line. Only url, hostName and port are set on
 * construction, the last two derived from the URL through NetUtil. Every other field keeps its
 * Java default (null, 0 or false) until it is assigned, and score starts at 0.
 */
package com.fensatec.net;

public class ProbeResult {
    /*************** 网络探测 ***************/
    // 主机、端口、地址
    public String hostName;
    public String hostIP;
    public int port;
    public String url;

    // DNS 与连通性
    public long dnsCostMs;
    public int httpCode; // 小于200、或者大于等于300代表失败

    // 时延与抖动
    public long avgRttMs;
    public long minRttMs;
    public long maxRttMs;
    public long jitterMs;
    public int lossRate;      // 丢包率 0-100
    public int successRate;    // 成功率 0-100

    /*************** 环境信息 ***************/
    public long timestampMs;  // 采样时间戳
    public String networkType; // "wifi"/"cellular"/"ethernet"/"vpn"/"other"/"unknown"
    public String carrier;     // 运营商名称
    public boolean vpn;       // 是否走 VPN
    public int score = 0;            // 综合评分

    public ProbeResult(String url) {
        this.url = url;
        // hostName is empty when NetUtil rejects the URL, and port is 0 for schemes other than
        // http and https.
        hostName = NetUtil.getHost(url);
        port = NetUtil.getPort(url);
    }

    /**
     * Fields appear in a fixed order, and unset strings print as "null".
     */
    public String toSimpleLog() {
        final StringBuilder sb = new StringBuilder();
        sb.append("url=").append(url)
                .append(", host=").append(hostName)
                .append(", ip=").append(hostIP)
                .append(", port=").append(port)
                .append(", timestampMs=").append(timestampMs)
                .append(", networkType=").append(networkType)
                .append(", carrier=").append(carrier)
                .append(", vpn=").append(vpn)
                .append(", dnsCostMs=").append(dnsCostMs)
                .append(", httpCode=").append(httpCode)
                .append(", rtt(avg/min/max)=").append(avgRttMs).append("/").append(minRttMs).append("/").append(maxRttMs)
                .append(", jitter=").append(jitterMs)
                .append(", lossRate=").append(lossRate)
                .append(", successRate=").append(successRate)
                .append(", score=").append(score);
        return sb.toString();
    }
}
