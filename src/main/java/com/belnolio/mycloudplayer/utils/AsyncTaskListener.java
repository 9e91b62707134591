/*
 * Callback contract for tasks that report a result value together with a second value describing
 * the action.
 */
package com.belnolio.mycloudplayer.utils;

public interface AsyncTaskListener<T, U> {
        public void onCallBack(T result, U action);
    }
