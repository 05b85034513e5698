/*
 * Registration contract for objects that want activity lifecycle callbacks relayed.
 */
package com.obdaren.nativeutil;

public interface ILifecycleNotifier {
    void addObserver(ILifecycleObserver observer);
    void removeObserver(ILifecycleObserver observer);
}
