/*
 * Callback for DLNA tasks; DlnaRCP passes an error flag, the result string and the command code.
 */
package com.belnolio.mycloudplayer.utils;

public interface DlnaTaskListener<T, U, M> {
        public void onDlnaActionCallBack(T result, U action, M id);
    }
