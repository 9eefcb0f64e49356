/*
 * Immutable snapshot of one player's client activity. state() turns it into a PlayerState, and
 * typing wins over any open screen.
 */
package com.rentatec.quitpeeking;

public record PlayerActivity(
        ScreenKind screen,
        boolean typing,
        boolean mouseInput
) {
    public static PlayerActivity normal() {
        return new PlayerActivity(ScreenKind.NONE, false, false);
    }

    /**
     * Example: (CHAT, true, false) gives TYPING, (CONTAINER, false, true) gives USING_GUI, and
     * (NONE, false, false) gives NORMAL.
     */
    public PlayerState state() {
        if (typing) {
            return PlayerState.TYPING;
        }
        return screen == ScreenKind.NONE ? PlayerState.NORMAL : PlayerState.USING_GUI;
    }
}
