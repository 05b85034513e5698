/*
 * Mutable holder for the in-game role that the game fills in, with a zone region that falls back
 * to the user-level region when unset. The public constructors derive a zone name from the zone id
 * and default the name to the role id, and reset returns every field to empty or zero.
 */
package com.fensatec.user;

import android.text.TextUtils;

import com.fensatec.util.ToastUtil;

/**
 * 游戏内角色信息，需要由游戏赋值
 */
public class FNRoleinfo {
    /**
     * 研发侧Uid
     */
    public String Uid;
    public String Avatar;

    /**
     * 区服ID
     */
    public String ZoneId;
    /**
     * 区服名，没有就用区服ID
     */
    public String ZoneName;

    /**
     * 区服地区代码(0视为未赋值)
     */
    private int zoneRegion = 0;

    /**
     * 游戏内角色名
     */
    public String Name;
    /**
     * 当前角色ID
     */
    public String RoleId;
    /**
     * 角色等级
     */
    public int Level;
    /**
     * 是否是GS玩家
     */
    public boolean IsGs;
    /**
     * 最高等级区服开服时间，毫秒数，没有就是0
     */
    public long OpenZoneTime;
    /**
     * 当前角色创建时间，毫秒数，没有就是0
     */
    public long roleCreateTime;

    /**
     * Package-private, so only code in this package can create a blank instance.
     */
    FNRoleinfo() {

    }

    public FNRoleinfo(int zoneId, String roleId, String Name, boolean isGs, String uid, String avatar) {
        // Converts the numeric zone id to text, so zone 5 becomes "5" for ZoneId and the start of
        // ZoneName.
        this(String.valueOf(zoneId), roleId, Name, isGs, uid, avatar);
    }

    public FNRoleinfo(String zoneId, String roleId, String Name, boolean isGs, String uid, String avatar) {
        ZoneId = zoneId;
        ZoneName = zoneId + "区服";
        this.Name = Name;
        IsGs = isGs;
        // An empty or null name falls back to the role id.
        if (TextUtils.isEmpty(Name)) {
            this.Name = roleId;
        }
        RoleId = roleId;
        // A missing uid only shows a toast; the value is still stored.
        if (TextUtils.isEmpty(uid)) {
            ToastUtil.toast("研发侧UID为必传项！请尽快补充");
        }
        Uid = uid;
        Avatar = avatar;
    }

    public int getZoneRegion() {
        // Zero or below means unset: a role region of 0 with a user region of 3 returns 3.
        return zoneRegion <= 0 ? FNUserinfo.getInstance().zoneRegion : zoneRegion;
    }

    @Override
    public String toString() {
        return "FNRoleinfo{" +
                "Uid='" + Uid + '\'' +
                ", Avatar='" + Avatar + '\'' +
                ", ZoneId='" + ZoneId + '\'' +
                ", ZoneName='" + ZoneName + '\'' +
                ", zoneRegion=" + zoneRegion +
                ", RoleId='" + RoleId + '\'' +
                ", Name='" + Name + '\'' +
                ", Level=" + Level +
                ", IsGs=" + IsGs +
                ", OpenZoneTime=" + OpenZoneTime +
                ", roleCreateTime=" + roleCreateTime +
                '}';
    }

    public String getRoleId() {
        return RoleId;
    }

    public void reset() {
        Uid = "";
        Avatar = "";
        ZoneId = "";
        ZoneName = "";
        RoleId = "";
        Name = "";
        Level = 0;
        IsGs = false;
        OpenZoneTime = 0L;
        roleCreateTime = 0L;
        zoneRegion = 0;
    }

    /**
     * @param zoneRegion 服务器所属地区对应代码【如果无法及时拿到数据请先不要赋值，SDK会自动将没有赋值的部分用登录基础信息进行填充】
     */
    public void setZoneRegion(int zoneRegion) {
        // Negatives are ignored and keep the old value; 0 is accepted and re-enables the fallback
        // in getZoneRegion.
        if (zoneRegion < 0) {
            return;
        }
        this.zoneRegion = zoneRegion;
    }
}
