/*
 * Asks the implementer for a fresh session id, which it hands back through the nested Callback.
 */
package com.fensatec.notifier;

public interface FNFirebaseSessionIdNotifier {
    /**
     * 需要更新sessionId，请回调并传递最新id
     */
    void onNeedUpdateSessionId(Callback cb);

    interface Callback {
        /**
         * 设置最新的sessionId
         */
        void onResult(long sessionId);
    }
}
