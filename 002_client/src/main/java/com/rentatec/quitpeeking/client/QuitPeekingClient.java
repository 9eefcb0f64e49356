/*
 * Registers the mod's payload types and, every fourth client tick while in a world, tells the
 * server which kind of screen is open, where the pointer is and whether the left button is down. A
 * report is sent only when one of those values has changed. Display payloads from the server go to
 * RemoteScreenRenderer on the client thread, and disconnecting clears every remote panel. The
 * last-sent fields hold the change-detection state, which is reset whenever the connection object
 * changes so that the next report on a new connection goes out.
 */
package com.rentatec.quitpeeking.client;

import java.util.Locale;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class QuitPeekingClient implements ClientModInitializer {
	public static final String MOD_ID = "quit_peeking";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
	/**
	 * Loaded once when the class initialises; RemoteScreenRenderer reads scale, corner radius and
	 * alpha from it on every frame.
	 */
	public static final ScreenPanelConfig CONFIG = ScreenPanelConfig.load();

	private int ticks;
	/**
	 * -1 is never produced by classify (0 to 7) or normalize (0 to 255), so this start value
	 * forces the first report.
	 */
	private int lastScreen = -1;
	private int lastX = -1;
	private int lastY = -1;
	private boolean lastPressed;
	/**
	 * Kept as a plain Object and compared only by identity to detect a new connection.
	 */
	private Object lastConnection;

	@Override
	public void onInitializeClient() {
		PayloadTypeRegistry.serverboundPlay().register(ScreenStatusPayload.TYPE, ScreenStatusPayload.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(ScreenFramePayload.TYPE, ScreenFramePayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(ScreenDisplayPayload.TYPE, ScreenDisplayPayload.CODEC);

		// The update is queued onto the client's main thread, where the renderer's map and the
		// texture manager are also used.
		ClientPlayNetworking.registerGlobalReceiver(ScreenDisplayPayload.TYPE,
				(payload, context) -> context.client().execute(() -> RemoteScreenRenderer.accept(payload)));
		ClientTickEvents.END_CLIENT_TICK.register(this::tick);
		RemoteScreenRenderer.register();
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> RemoteScreenRenderer.clear());
		LOGGER.info("Quit Peeking: captura de ventanas e interfaz activada.");
	}

	private void tick(Minecraft client) {
		// Because of short-circuiting, ticks only advances while a player and connection exist;
		// ticks 1 to 3 return, and tick 4 carries on.
		if (client.player == null || client.getConnection() == null || ++ticks % 4 != 0) {
			return;
		}
		if (client.getConnection() != lastConnection) {
			lastConnection = client.getConnection();
			lastScreen = -1;
			lastX = -1;
			lastY = -1;
		}

		Screen active = client.gui.screen();
		int kind = classify(active);
		int x = 0;
		int y = 0;
		boolean pressed = false;
		if (active != null) {
			// The mouse handler reports window pixels, and this converts them to GUI-scaled units
			// so they match active.width. With a 1920-pixel window and a scaled width of 480, xpos
			// 960 becomes 240.
			double mouseX = client.mouseHandler.xpos() * client.getWindow().getGuiScaledWidth() / client.getWindow().getScreenWidth();
			double mouseY = client.mouseHandler.ypos() * client.getWindow().getGuiScaledHeight() / client.getWindow().getScreenHeight();
			x = normalize(mouseX, active.width);
			y = normalize(mouseY, active.height);
			pressed = client.mouseHandler.isLeftPressed();
		}

		// If the payload cannot be sent, the last-sent values stay as they were, so the same
		// change is retried on the next fourth tick.
		if (kind != lastScreen || x != lastX || y != lastY || pressed != lastPressed) {
			if (!ClientPlayNetworking.canSend(ScreenStatusPayload.TYPE)) {
				return;
			}
			ClientPlayNetworking.send(new ScreenStatusPayload(kind, x, y, pressed));
			lastScreen = kind;
			lastX = x;
			lastY = y;
			lastPressed = pressed;
		}
	}

	/**
	 * Clamps coordinate/dimension to [0,1] and maps it to 0..255. For example, 240 of 480 gives
	 * 0.5 * 255 = 127.5, which rounds to 128. A zero or negative dimension yields 0 instead of
	 * dividing by it.
	 */
	private int normalize(double coordinate, int dimension) {
		if (dimension <= 0) {
			return 0;
		}
		return (int) Math.round(Math.max(0, Math.min(1, coordinate / dimension)) * 255);
	}

	// 0 none, 1 inventory, 2 crafting, 3 container, 4 options, 5 pause, 6 chat, 7 other screen
	private int classify(Screen screen) {
		if (screen == null) {
			return 0;
		}
		// Matches on substrings of the lower-cased simple class name, and the first match wins, so
		// order decides overlaps: a name containing both "chat" and "option" becomes 6, and one
		// with both "inventory" and "crafting" becomes 1.
		String name = screen.getClass().getSimpleName().toLowerCase(Locale.ROOT);
		if (name.contains("chat") || name.contains("command")) {
			return 6;
		}
		if (name.contains("pause") || name.contains("disconnect")) {
			return 5;
		}
		if (name.contains("option") || name.contains("language") || name.contains("keybind") || name.contains("accessibility") || name.contains("controls")) {
			return 4;
		}
		if (name.contains("inventory")) {
			return 1;
		}
		if (name.contains("crafting")) {
			return 2;
		}
		if (name.contains("container") || name.contains("anvil") || name.contains("furnace") || name.contains("beacon") || name.contains("merchant") || name.contains("hopper")) {
			return 3;
		}
		return 7;
	}
}
