/*
 * Gives Mod Menu the ScreenPanelConfigScreen constructor as this mod's configuration screen
 * factory.
 */
package com.rentatec.quitpeeking.client;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

public final class QuitPeekingModMenu implements ModMenuApi {
	@Override
	public ConfigScreenFactory<?> getModConfigScreenFactory() {
		return ScreenPanelConfigScreen::new;
	}
}
