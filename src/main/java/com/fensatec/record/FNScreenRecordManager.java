/*
 * Static facade that forwards screen-recording calls to one implementation set through register.
 * Until a non-null implementation is registered, every call does nothing and returns false or 0.
 */
package com.fensatec.record;

public class FNScreenRecordManager {
    /**
     * The single shared implementation. Each call to register replaces it, so the last
     * registration wins.
     */
    private static IFNScreenRecord mScreenRecord;

    private FNScreenRecordManager() {}

    /**
     * 添加录屏状态监听器
     *
     * @param listener 状态回调
     */
    public static void setListener(FNScreenRecordNotifier listener) {
        if (null == mScreenRecord) return;
        mScreenRecord.setListener(listener);
    }

    /**
     * 是否支持录屏
     *
     * @return 是否支持录屏
     */
    public static boolean isSupportRecord() {
        if (null == mScreenRecord) return false;
        return mScreenRecord.isSupportRecord();
    }

    /**
     * 判断是否正在录屏
     *
     * @return 状态
     */
    public static boolean isRecording() {
        if (null == mScreenRecord) return false;
        return mScreenRecord.isRecording();
    }

    /**
     * 返回当前录屏持续时间, 未注册录屏实现时返回0
     *
     * @return 录屏持续时间
     */
    public static long getRecordDuration() {
        if (null == mScreenRecord) return 0L;
        return mScreenRecord.getRecordDuration();
    }
    
    /**
     * 开始录屏
     */
    public static void startRecord() {
        if (null == mScreenRecord) return;
        mScreenRecord.startRecord();
    }
    
    /**
     * 停止录屏
     */
    public static void stopRecord() {
        if (null == mScreenRecord) return;
        mScreenRecord.stopRecord();
    }

    /**
     * 注册录屏接口实现类
     */
    public static void register(IFNScreenRecord record) {
        // Passing null switches every method back to its do-nothing defaults.
        mScreenRecord = record;
    }
}
