package com.fensatec.game.record;

/**
 * Query for RecordHelp.getRecord: the goods whose purchase record is read.
 */
public class GetRecordInfo {
    public String goodsId;
}
