/*
 * Carries one captured error: user and scene codes, type and message text, the throwable, and a
 * map of extra string pairs.
 */
package com.fensatec.callback.data;

import java.util.HashMap;
import java.util.Map;

public class FNErrorData {
    /** 错误信息所属用户ID */
    private int userId;
    /** 截获错误信息发生的场景信息编码 */
    private int sceneId;
    /** 错误类型 */
    private String errorType = "";
    /** 错误信息 */
    private String errorMsg = "";
    /** 错误栈 */
    private Throwable stack;
    /** 附加信息 */
    private Map<String, String> extraInfo = new HashMap<>();

    /**
     * Leaves type and message as empty strings and extraInfo as a new empty map, so they are
     * non-null until a setter replaces them.
     */
    public FNErrorData(){

    }

    /**
     * Stores every argument as given, so a null type, message or map passes straight through and
     * replaces the defaults.
     */
    public FNErrorData(int userId, int sceneId, String errorType, String errorMsg, Throwable stack, Map<String, String> extraInfo) {
        this.userId = userId;
        this.sceneId = sceneId;
        this.errorType = errorType;
        this.errorMsg = errorMsg;
        this.stack = stack;
        this.extraInfo = extraInfo;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String getErrorType() {
        return errorType;
    }

    /**
     * Returns the stored map itself, so entries a caller adds change this object; setExtraInfo
     * likewise keeps the caller's own map rather than a copy.
     */
    public Map<String, String> getExtraInfo() {
        return extraInfo;
    }

    public int getSceneId() {
        return sceneId;
    }

    public Throwable getStack() {
        return stack;
    }

    public int getUserId() {
        return userId;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }

    public void setExtraInfo(Map<String, String> extraInfo) {
        this.extraInfo = extraInfo;
    }

    public void setSceneId(int sceneId) {
        this.sceneId = sceneId;
    }

    public void setStack(Throwable stack) {
        this.stack = stack;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
