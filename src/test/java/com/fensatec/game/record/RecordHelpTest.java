package com.fensatec.game.record;

import static com.tortelor.piggy.gplay.TestApp.request;
import static org.junit.Assert.assertEquals;

import com.fensatec.user.FNUserinfo;
import com.tortelor.piggy.gplay.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Consumer;

import standin.SdkServer.Received;

/** The game's goods record, set and read back through the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RecordHelpTest {

    @Test
    public void recordIsSetAndReadBackForThePlayer() throws Exception {
        TestApp.launchLoggedIn();
        String uid = FNUserinfo.getInstance().FnUid;

        SetRecordInfo set = new SetRecordInfo();
        set.goodsId = "g1";
        set.goodsQuantity = 3;
        assertEquals("10051 " + uid + " g1 3", call(cb -> RecordHelp.setRecord(set, cb)));
        Received sent = request("/box/game/record/set", "goodsId", "g1");
        assertEquals("{ 10051 " + uid + " 3", sent.body().substring(0, 1) + " " + sent.field("appid") + " "
                + sent.field("openid") + " " + sent.field("goodsQuantity"));

        GetRecordInfo get = new GetRecordInfo();
        get.goodsId = "g1";
        assertEquals("10051 " + uid + " g1 3", call(cb -> RecordHelp.getRecord(get, cb)));
        // A refused request (no goods id) carries no data: the game gets the error.
        assertEquals("-1 ERROR", call(cb -> RecordHelp.getRecord(new GetRecordInfo(), cb)));
    }

    /** Runs the game's call on a worker thread, as RecordHelp blocks on the network; returns its answer. */
    private static String call(Consumer<RecordCallback> recordCall) throws InterruptedException {
        String[] answer = new String[1];
        Thread worker = new Thread(() -> recordCall.accept(new RecordCallback() {
            @Override
            public void onSuccess(RecordResult r) {
                answer[0] = r.appid + " " + r.openid + " " + r.goodsId + " " + r.goodsQuantity;
            }

            @Override
            public void onError(int code, String msg) {
                answer[0] = code + " " + msg;
            }
        }));
        worker.start();
        worker.join(20000);
        return answer[0];
    }
}
