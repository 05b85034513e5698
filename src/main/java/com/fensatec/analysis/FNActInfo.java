/*
 * Holds one activity event (scene, activity id, action, progress and a rank) and turns it into a
 * JSON object with snake_case keys for reporting.
 */
package com.fensatec.analysis;

import org.json.JSONException;
import org.json.JSONObject;

public class FNActInfo {
    public String Scene;
    public String ActivityId;
    public String Action;
    public String Progress;
    private int ActivityRank;
    public FNActInfo(String Scene, String ActivityId, String Action, String Progress){
        this.Scene = Scene;
        this.ActivityId = ActivityId;
        this.Action = Action;
        this.Progress = Progress;
    }

    /**
     * Builds a new object on each call. If a put throws, the stack trace is printed and the keys
     * added so far are returned. activity_rank is 0 unless setActivityRank was called.
     */
    public JSONObject toJson(){
        JSONObject json = new JSONObject();
        try {
            json.put("scene", Scene);
            json.put("activity_id", ActivityId);
            json.put("activity_action", Action);
            json.put("progress", Progress);
            json.put("activity_rank", ActivityRank);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public String toString(){
        return String.format("Scene:%s, ActivityId:%s, Action:%s, Progress:%s \n", Scene, ActivityId, Action, Progress);
    }

    public int getActivityRank() {
        return ActivityRank;
    }

    public void setActivityRank(int activityRank) {
        ActivityRank = activityRank;
    }
}
