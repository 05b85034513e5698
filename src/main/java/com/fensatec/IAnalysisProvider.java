package com.fensatec;

import com.fensatec.broadcast.IFNPlugin;

import org.json.JSONObject;

/**
 * An analysis provider is also a plugin: FNAnalysis registers every provider with FNContext, so it
 * receives the lifecycle broadcasts as well as the ad and event reports below.
 */
public interface IAnalysisProvider extends IFNPlugin {
    void onADVideoButtonShow(String adPlacement);

    void onADVideoPlayStart(String adPlacement, String adNetwork);

    void onADVideoPlayComplete(String adPlacement, String adNetwork);

    void onLogEvent(int event, JSONObject eventData);
}
