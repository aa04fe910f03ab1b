package com.lanrodex.terrain;

/**
 * A listener notified when a dragged list item is dropped.
 */
public interface DropListener
{
    /**
     * Called when a list item is dropped.
     * 
     * @param from
     *        the index the item is dragged from
     * @param to
     *        the index the item is dropped to
     */
    public void onDrop(int from, int to);
}
