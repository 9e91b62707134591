package com.belnolio.mycloudplayer.dsrv.helper;

/**
 * Interface to notify an item ViewHolder of relevant callbacks from {@link
 * android.support.v7.widget.helper.ItemTouchHelper.Callback}.
 */
public interface ItemTouchHelperViewHolder {

    /**
     * Callback when an item goes into selected drag state.
     */
    void onItemSelected();

    /**
     * Callback when an item returns to default drag state.
     */
    void onItemClear();

}
