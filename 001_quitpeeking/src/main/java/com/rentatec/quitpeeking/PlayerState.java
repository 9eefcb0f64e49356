/*
 * Coarse player state that PlayerActivity.state() derives from the screen and typing flag.
 */
package com.rentatec.quitpeeking;

public enum PlayerState {
    NORMAL,
    USING_GUI,
    TYPING
}
