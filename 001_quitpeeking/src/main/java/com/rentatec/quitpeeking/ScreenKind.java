/*
 * Client screen kinds, looked up by ordinal from incoming status bytes, so their order matters.
 */
package com.rentatec.quitpeeking;

public enum ScreenKind {
    NONE,
    INVENTORY,
    CRAFTING,
    CONTAINER,
    SETTINGS,
    PAUSE,
    CHAT,
    OTHER
}
