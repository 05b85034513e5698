package com.fensatec.game.record;

import com.fensatec.common.log.FNLog;
import com.fensatec.conf.ConfigHelp;
import com.fensatec.user.FNUserinfo;
import com.fensatec.util.FNUtils;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * <p> Description :购买记录帮助类. </p>
 *
 * <p>调用如下： </p>
 * <p>设置购买记录 @see #setRecord(SetRecordInfo, RecordCallback)</p>
 * <pre>
 *     SetRecordInfo setRecordInfo = new SetRecordInfo(){{
 *         goodsId = "ff96a288fc847fb8602505b376c5f39c";
 *         goodsQuantity = 100;
 *     }};
 *     RecordCallback callback = new RecordCallback() {
 *         @Override
 *         public void onSuccess(RecordResult recordResult) {
 *             //设置成功返回真实设置的记录 与上送的数据一致
 *             if (recordResult != null) {
 * 		    String goodsId = recordResult.goodsId;
 * 			int goodsQuantity = recordResult.goodsQuantity;
 * 			您需要的逻辑
 * 		}
 *         }
 * 	@Override
 * 	public void onError(int errCode, String errMsg) {
 * 		//设置记录失败
 *         }
 *    };
 *     RecordHelp.setRecord(setRecordInfo, callback);
 * </pre>
 *
 * <p>获取购买记录 @see #getRecord(GetRecordInfo, RecordCallback)</p>
 * <pre>
 *     GetRecordInfo getRecordInfo = new GetRecordInfo(){{
 *         goodsId = "ff96a288fc847fb8602505b376c5f39c";
 *     }};
 *     RecordCallback callback = new RecordCallback() {
 *         @Override
 *         public void onSuccess(RecordResult recordResult) {
 *             //获取成功返回真实当前已购买的记录
 *             if (recordResult != null) {
 * 		    String goodsId = recordResult.goodsId;
 * 			int goodsQuantity = recordResult.goodsQuantity;
 * 			您需要的逻辑
 * 		}
 *         }
 * 	@Override
 * 	public void onError(int errCode, String errMsg) {
 * 		//获取记录失败
 *         }
 *    };
 *     RecordHelp.getRecord(getRecordInfo, callback);
 * </pre>
 */
public class RecordHelp {

    private static final String TAG = "RecordHelp";

    /**
     * <p> Description : 获取记录. </p>
     *
     * @param getRecordInfo    获取信息
     * @param recordCallback   获取回调
     */
    public static void getRecord(GetRecordInfo getRecordInfo, RecordCallback recordCallback) {
        // getRecordInfo must not be null, because it is read here before the request is built.
        FNLog.d(TAG, "getRecord >> goodsId:" + getRecordInfo.goodsId);
        String appid = FNUtils.getApplicationMetaData("FN_APP_ID");
        String url = ConfigHelp.getSdkBaseUrl()+"/box/game/record/get/";
        JSONObject jsonObject = new JSONObject();
        // If a put fails, that field is left out and the request is still sent.
        try {
            jsonObject.put("appid", appid);
            jsonObject.put("openid", FNUserinfo.getInstance().FnUid);
            jsonObject.put("goodsId", getRecordInfo.goodsId);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        String json = jsonObject.toString();
        // The HTTP call runs on the calling thread, so the callback fires on that thread before
        // this method returns.
        requestRecord(url, json, recordCallback);
    }

    /**
     * <p> Description : 设置记录. </p>
     *
     * @param setRecordInfo    设置信息
     * @param recordCallback   设置回调
     */
    public static void setRecord(SetRecordInfo setRecordInfo, RecordCallback recordCallback) {
        // setRecordInfo must not be null, because it is read here before the request is built.
        FNLog.d(TAG, "setRecord >> goodsId:" + setRecordInfo.goodsId);
        String url = ConfigHelp.getSdkBaseUrl()+"/box/game/record/set/";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("appid", FNUtils.getApplicationMetaData("FN_APP_ID"));
            jsonObject.put("openid", FNUserinfo.getInstance().FnUid);
            jsonObject.put("goodsId", setRecordInfo.goodsId);
            jsonObject.put("goodsQuantity", setRecordInfo.goodsQuantity);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        String json = jsonObject.toString();
        requestRecord(url, json, recordCallback);
    }

    /**
     * <p> Description : 同步发送记录请求并解析结果. </p>
     *
     * @param url            请求链接
     * @param json           json 字符串
     * @param recordCallback 回调
     */
    private static void requestRecord(String url, String json, RecordCallback recordCallback) {
        // Blocks until the response arrives. On the Android main thread the network call throws,
        // and that is reported as onError(-1, "ERROR").
        OkHttpClient client = new OkHttpClient();

        RequestBody body = RequestBody.create(json, MediaType.parse("application/json; charset=utf-8"));
        Request request = new Request.Builder().url(url).post(body).build();
        // try-with-resources closes the response and its body on every path.
        try (Response response = client.newCall(request).execute()) {
            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                if (recordCallback != null) {
                    recordCallback.onError(-1, "ERROR");
                }
                return;
            }
            // string() reads the whole body and can be called only once.
            String responseJson = responseBody.string();

            FNLog.d(TAG, "getRecord >> onSuccess responseJson:" + responseJson);
            // Every failure, whether network, bad JSON or a missing data object, reports the same
            // code -1 and message "ERROR".
            JSONObject resultJson = new JSONObject(responseJson);
            JSONObject data = resultJson.optJSONObject("data");
            if (data == null) {
                if (recordCallback != null) {
                    recordCallback.onError(-1, "ERROR");
                }
                return;
            }
            // Fields missing from data fall back to the local app id and user id, an empty goodsId
            // and a quantity of 0.
            String appid = data.optString("appid", FNUtils.getApplicationMetaData("FN_APP_ID"));
            String openid = data.optString("openid", FNUserinfo.getInstance().FnUid);
            String goodsId = data.optString("goodsId","");
            int goodsQuantity = data.optInt("goodsQuantity", 0);

            FNLog.d(TAG, "getRecord >> onSuccess json appid:" + appid);
            FNLog.d(TAG, "getRecord >> onSuccess json openid:" + openid);
            FNLog.d(TAG, "getRecord >> onSuccess json goodsId:" + goodsId);
            FNLog.d(TAG, "getRecord >> onSuccess json goodsQuantity:" + goodsQuantity);

            RecordResult result = new RecordResult();
            result.appid = appid;
            result.openid = openid;
            result.goodsId = goodsId;
            result.goodsQuantity = goodsQuantity;

            // A null callback is allowed; the result is then dropped.
            if (recordCallback != null) {
                recordCallback.onSuccess(result);
            }

        } catch (Throwable throwable) {
            throwable.printStackTrace();
            if (recordCallback != null) {
                recordCallback.onError(-1, "ERROR");
            }
        }
    }
}
