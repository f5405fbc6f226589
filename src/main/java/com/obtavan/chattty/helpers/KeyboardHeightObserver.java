/*
 * Callback contract for receiving a new keyboard height whenever it changes.
 */
package com.obtavan.chattty.helpers;

public interface KeyboardHeightObserver {
    public void onKeyboardHeightChanged(int height);
}
