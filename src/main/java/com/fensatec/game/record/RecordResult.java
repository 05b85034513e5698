/*
 * Holds one purchase record as public fields appid, openid, goodsId and goodsQuantity; toString
 * prints all four on one line.
 */
package com.fensatec.game.record;

/**
 * Purchase record returned by the server.
 */
public class RecordResult {
    public String appid;
    public String openid;
    public String goodsId;
    public int goodsQuantity;

    @Override
    public String toString() {
        return "RecordResult{appid='" + appid + "', openid='" + openid + "', goodsId='" + goodsId + "', goodsQuantity=" + goodsQuantity + "}";
    }
}
