package com.fensatec.game.record;

/**
 * Request for RecordHelp.setRecord: the goods and the quantity to store.
 */
public class SetRecordInfo {
    public String goodsId;
    public int goodsQuantity;
}
