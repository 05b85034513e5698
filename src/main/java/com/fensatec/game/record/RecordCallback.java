package com.fensatec.game.record;

/**
 * Answer of RecordHelp.getRecord and setRecord.
 */
public interface RecordCallback {
    void onSuccess(RecordResult recordResult);

    void onError(int errCode, String errMsg);
}
