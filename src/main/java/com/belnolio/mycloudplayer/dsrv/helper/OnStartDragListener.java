package com.belnolio.mycloudplayer.dsrv.helper;

import android.support.v7.widget.RecyclerView;

/**
 * Listener callback for drag start.
 */
public interface OnStartDragListener {

    /**
     * Callback for drag start.
     */
    void onStartDrag(RecyclerView.ViewHolder viewHolder);

}
