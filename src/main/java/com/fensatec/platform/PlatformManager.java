/*
 * Static front door that forwards show, hide, page, link and event-report requests to one
 * registered IPlatformController. Until registerPlatform stores a controller, each forwarding
 * method returns silently. Calls made before then are dropped, neither queued nor failing.
 */
package com.fensatec.platform;

import java.util.Map;

/**
 * 平台管理器门户类，隐藏具体实现
 */
public class PlatformManager {

    private static IPlatformController platformController;

    /**
     * Private so the class is used only through its static methods.
     */
    private PlatformManager() {

    }

    /**
     * SDK初始化那调
     * 
     * @param controller 平台控制器
     */
    public static void registerPlatform(IPlatformController controller) {
        // Replaces any earlier controller; passing null puts every forwarding method back into the
        // silent no-op state.
        platformController = controller;
    }

    /**
     * 显示平台
     */
    public static void showPlatform() {
        if (platformController == null) {
            return;
        }
        platformController.showFloatView();
    }

    /**
     * 隐藏平台
     */
    public static void hidePlatform() {
        if (platformController == null) {
            return;
        }
        platformController.hideFloatView();
    }

    /**
     * 打开游戏平台提供的页面
     * 
     * @param page 游戏平台的功能分类
     * @param data 页面参数
     */
    public static void openPage(String page, Map<String, String> data) {
        if (platformController == null) {
            return;
        }
        platformController.openPage(page, data);
    }

    /**
     * 打开游戏页面链接
     * 
     * @param link 游戏平台网页链接
     * @param data 页面信息
     */
    public static void openLink(String link, Map<String, String> data) {
        if (platformController == null) {
            return;
        }
        platformController.openLink(link, data);
    }

    /**
     * 上报事件
     * 
     * @param event 事件名
     * @param data 事件参数
     */
    public static void reportEvent(String event, Map<String, String> data) {
        if (platformController == null) {
            return;
        }
        platformController.reportEvent(event, data);
    }
}
