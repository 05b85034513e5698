/*
 * Collects purchase-related events into a flat string map and hands them to a single registered
 * listener on the UI thread. A lazily created singleton holds the listener. setEventListener
 * stores it, and onFayEvent builds the map from the order fields and then posts delivery through
 * the UI thread handler from FNContext. If no listener has been set, the event is dropped both
 * when it is raised and again when the posted task runs.
 */
package com.fensatec.event;

import com.fensatec.FNContext;
import com.fensatec.common.log.FNLog;
import com.fensatec.notifier.FNEventListener;
import com.fensatec.purchase.FNOrderInfo;

import java.util.HashMap;

/**
 * <p> Description : 事件管理 </p>
 */
public class EventManager {

    private static final String TAG = "EventManager";

    /**
     * Keys of the map given to the listener; every value is a String, with numbers converted
     * through String.valueOf.
     */
    public interface KEY {
        //支付订单的业务类型
        String P_TYPE = "p_type";

        //商品id
        String PID = "pid";

        //商品id (渠道内)
        String STORE_PID = "store_pid";

        //商品名称
        String PRODUCT_NAME = "product_name";

        //商品描述
        String PRODUCT_DESC = "product_desc";

        //支付金额
        String AMOUNT = "amount";

        //透传参数
        String PARAMS = "params";
    }

    /**
     * Null until setEventListener is called; because the posted task reads this field when it
     * runs, replacing or clearing it also affects events already posted but not yet delivered.
     */
    private FNEventListener mEventListener;

    /**
     * Holder-class idiom: the JVM initialises INSTANCE only when getInstance first touches
     * SingletonHolder, giving lazy, thread-safe creation without locking.
     */
    private static class SingletonHolder {
        private static final EventManager INSTANCE = new EventManager();
    }

    public static EventManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private EventManager() {
    }

    /**
     * <p> Description : 设置事件监听器 </p>
     *
     * @param eventListener 事件监听器
     */
    public void setEventListener(FNEventListener eventListener) {
        FNLog.v(TAG, "setEventListener >> eventListener:" + eventListener);
        mEventListener = eventListener;
    }


    /**
     * <p> Description : 监听器事件统一派发 </p>
     *
     * <p>
     * 需要通过EventManager#setEventListener 设置监听器, 未设置时不派发
     * </p>
     *
     * @param eventName 事件名
     * @param pType     业务类型
     * @param orderInfo 订单信息
     */
    public void onFayEvent(final String eventName, final int pType, final FNOrderInfo orderInfo) {
        FNLog.v(TAG, "onFayEvent >> eventName:" + eventName + " pType:" + pType + " orderInfo:" + orderInfo);
        // Returning here skips building the map and posting when nobody is listening.
        if (mEventListener == null) {
            return;
        }
        final HashMap<String, String> eventData = new HashMap<>();

        //支付订单的业务类型
        eventData.put(KEY.P_TYPE, String.valueOf(pType));
        // With a null orderInfo the map holds only p_type; order fields are stored as they are, so
        // a null Pid becomes a null value under "pid".
        if (orderInfo != null) {
            //物品ID
            eventData.put(KEY.PID, orderInfo.Pid);

            //渠道内商品ID
            eventData.put(KEY.STORE_PID, orderInfo.StorePid);

            //物品名称
            eventData.put(KEY.PRODUCT_NAME, orderInfo.Title);

            //物品描述
            eventData.put(KEY.PRODUCT_DESC, orderInfo.Desc);

            //物品价格
            eventData.put(KEY.AMOUNT, String.valueOf(orderInfo.Amount));

            //透传参数
            eventData.put(KEY.PARAMS, orderInfo.Params);
        }

        //确保回调在主线程
        FNContext.getInstance().getUiThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                // The field is re-read into a local because the listener may have been cleared
                // between posting and running; the local keeps the null check and the call on the
                // same object.
                FNEventListener listener = mEventListener;
                if (listener == null) {
                    return;
                }
                FNLog.i(TAG, "onFayEvent >> onEvent eventName:" + eventName + " eventData:" + eventData);
                listener.onEvent(eventName, eventData);
            }
        });
    }

}
