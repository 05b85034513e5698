/*
 * Base class for presenters that hold their view only through a WeakReference. getView returns
 * null once the view has been collected or after detachView, so callers check isViewAttached or
 * test for null before using the view.
 */
package com.fensatec.sdk.base;

import java.lang.ref.WeakReference;

public abstract class BasePresenter<V> {

    private WeakReference<V> mViewRef;

    public BasePresenter(V view) {
        attachView(view);
    }

    public void attachView(V view) {
        mViewRef = new WeakReference<>(view);
    }

    public void detachView() {
        if (mViewRef != null) {
            mViewRef.clear();
            mViewRef = null;
        }
    }

    protected V getView() {
        return mViewRef != null ? mViewRef.get() : null;
    }

    protected boolean isViewAttached() {
        return mViewRef != null && mViewRef.get() != null;
    }

    public void onDestroy() {
        detachView();
    }
}
