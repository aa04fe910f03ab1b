/*
 * Callback that receives an int position in an onRemove notification.
 */
package com.lanrodex.terrain;

public interface RemoveListener {
    abstract void onRemove(int position);
}
