package com.fensatec.analysis;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Goods flow entry (an item gained or spent) that toJson turns into a goods_flow report payload.
 */
public class FNResourceChange {
    public String Scene;
    public String ItemId;
    public int ChangeNum;
    public int RemainNum;
    public String Reason;

    public FNResourceChange(String Scene, String ItemId, int ChangeNum, int RemainNum, String Reason) {
        this.Scene = Scene;
        this.ItemId = ItemId;
        this.ChangeNum = ChangeNum;
        this.RemainNum = RemainNum;
        this.Reason = Reason;
    }

    /**
     * goods_flow also takes growth entries, so the payload names its event_type. org.json drops a
     * key whose value is null.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("event_type", "goods");
            json.put("scene", Scene);
            json.put("item_id", ItemId);
            json.put("change_num", ChangeNum);
            json.put("remain_num", RemainNum);
            json.put("reason", Reason);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public String toString() {
        return String.format("Scene:%s, ItemId:%s, ChangeNum:%d, RemainNum:%d, Reason:%s \n", Scene, ItemId, ChangeNum, RemainNum, Reason);
    }
}
