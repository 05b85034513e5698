/*
 * Plain holder for app and device details: package and version, device identifiers, channel ids,
 * install and update times, device flags and a zone. It is read and written only through getters
 * and setters, and toString formats it for logging.
 */
package com.fensatec.callback.data;

public class FNGameData {
    private String packageName;     // 包名
    /**
     * Kept as text, unlike targetVersion, which is an int.
     */
    private String versionCode;     // 版本号
    private String versionName;     // 版本名
    private int targetVersion;      // 目标版本
    private String appName;         // 应用名字
    private String oaid;            // OAID
    private String guid;            // GUID
    private String drmid;           // DrmID
    private String channelId;       // 渠道ID
    private String subChannelId;    // 子渠道ID
    /**
     * Text value with its own getter and setter; unlike every other field, toString leaves it out,
     * so it never appears in logged output.
     */
    private String fnPackageId;
    private long firstInstallTime;  //首次安装时间（时间戳）
    private long lastUpdateTime;    //最后更新时间（时间戳）
    private boolean isPxy;          //是否代理
    private boolean isRoot;         //是否root
    private boolean isEmulator;     //是否模拟器
    private int zoneRegion;         //大区

    /**
     * Every field starts as null, 0 or false until its setter runs; no value is computed or
     * checked.
     */
    public FNGameData() {}

    public String getAppName() {
        return appName;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getDrmid() {
        return drmid;
    }

    public long getFirstInstallTime() {
        return firstInstallTime;
    }

    public String getFnPackageId() {
        return fnPackageId;
    }

    public String getGuid() {
        return guid;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public String getOaid() {
        return oaid;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSubChannelId() {
        return subChannelId;
    }

    public int getTargetVersion() {
        return targetVersion;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public int getZoneRegion() {
        return zoneRegion;
    }

    /**
     * The three flag getters use is-names (isEmulator, isPxy, isRoot), while their setters are
     * setIsEmulator, setIsPxy and setIsRoot.
     */
    public boolean isEmulator() {
        return isEmulator;
    }

    public boolean isPxy() {
        return isPxy;
    }

    public boolean isRoot() {
        return isRoot;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setDrmid(String drmid) {
        this.drmid = drmid;
    }

    public void setFirstInstallTime(long firstInstallTime) {
        this.firstInstallTime = firstInstallTime;
    }

    public void setFnPackageId(String fnPackageId) {
        this.fnPackageId = fnPackageId;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setIsEmulator(boolean isEmulator) {
        this.isEmulator = isEmulator;
    }

    public void setIsPxy(boolean isPxy) {
        this.isPxy = isPxy;
    }

    public void setIsRoot(boolean isRoot) {
        this.isRoot = isRoot;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public void setOaid(String oaid) {
        this.oaid = oaid;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setSubChannelId(String subChannelId) {
        this.subChannelId = subChannelId;
    }

    public void setTargetVersion(int targetVersion) {
        this.targetVersion = targetVersion;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setZoneRegion(int zoneRegion) {
        this.zoneRegion = zoneRegion;
    }

    @Override
    public String toString() {
        return "FNGameData{" +
                "packageName='" + packageName + '\'' +
                ", versionCode='" + versionCode + '\'' +
                ", versionName='" + versionName + '\'' +
                ", targetVersion=" + targetVersion +
                ", appName='" + appName + '\'' +
                ", oaid='" + oaid + '\'' +
                ", guid='" + guid + '\'' +
                ", drmid='" + drmid + '\'' +
                ", channelId='" + channelId + '\'' +
                ", subChannelId='" + subChannelId + '\'' +
                ", firstInstallTime=" + firstInstallTime +
                ", lastUpdateTime=" + lastUpdateTime +
                ", isPxy=" + isPxy +
                ", isRoot=" + isRoot +
                ", isEmulator=" + isEmulator +
                ", zoneRegion=" + zoneRegion +
                '}';
    }
}
