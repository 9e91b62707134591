package com.belnolio.mycloudplayer.dsrv.helper;

/**
 * Implemented by the list adapter behind a drag-and-swipe RecyclerView; positions are adapter
 * positions at the moment of the gesture.
 */
public interface ItemTouchHelperAdapter {

    /**
     * Callback if for an item move command between two items.
     *
     * @param fromPosition initial position of moved item
     * @param toPosition final position of the moved item
     */
    boolean onItemMove(int fromPosition, int toPosition);

    /**
     * Called when an element has been dismissed from adapter. this comes from ItemTouchCallback
     *
     * @param position position of element in the adapter
     */
    void onItemDismiss(int position);
}
