/*
 * Callback taking a result, a value and a method id, each of its own generic type.
 */
package com.belnolio.mycloudplayer.utils;

public interface XBMCTaskListener<T, U, M>
{
    void onXBMCCallBack(T result, U value, M methodId);
}
