package com.fensatec.platform;

import java.util.Map;

/**
 * Game platform (float view, pages, links, events) registered through
 * PlatformManager.registerPlatform.
 */
public interface IPlatformController {
    void showFloatView();

    void hideFloatView();

    void openPage(String page, Map<String, String> data);

    void openLink(String link, Map<String, String> data);

    void reportEvent(String event, Map<String, String> data);
}
