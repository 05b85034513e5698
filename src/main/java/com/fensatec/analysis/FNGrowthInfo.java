package com.fensatec.analysis;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Growth entry (a player value going from one level to another) that toJson turns into a
 * goods_flow report payload.
 */
public class FNGrowthInfo {
    public String Scene;
    public String GrowthType;
    public int BeforeValue;
    public int AfterValue;
    public String Reason;

    public FNGrowthInfo(String Scene, String GrowthType, int BeforeValue, int AfterValue, String Reason) {
        this.Scene = Scene;
        this.GrowthType = GrowthType;
        this.BeforeValue = BeforeValue;
        this.AfterValue = AfterValue;
        this.Reason = Reason;
    }

    /**
     * goods_flow also takes goods entries, so the payload names its event_type. org.json drops a
     * key whose value is null.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("event_type", "growth");
            json.put("scene", Scene);
            json.put("growth_type", GrowthType);
            json.put("before_value", BeforeValue);
            json.put("after_value", AfterValue);
            json.put("reason", Reason);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public String toString() {
        return String.format("Scene:%s, GrowthType:%s, BeforeValue:%d, AfterValue:%d, Reason:%s \n", Scene, GrowthType, BeforeValue, AfterValue, Reason);
    }
}
