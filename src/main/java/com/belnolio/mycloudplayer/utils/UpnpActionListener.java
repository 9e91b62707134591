/*
 * Callback that receives an error flag, a message and a method code.
 */
package com.belnolio.mycloudplayer.utils;

public interface UpnpActionListener<T, U, M> {
    void onUpnpActionCallBack(final T Error, final U Message, M Method);
}
