/*
 * Samples the GUI at most ten times a second while a screen is open, crops it to the visible
 * window, scales it into a 384-pixel square and sends it as PNG, or as JPEG when the PNG is over
 * the size cap, along with a pose that places the panel relative to the player. Each frame starts
 * on the render thread in capture. It is read back through Screenshot, encoded on a single daemon
 * thread, then handed back to the client thread for sending. Static state ties these steps
 * together: the connection and sequence reset together, a pending flag keeps at most one frame in
 * flight, and the flat anchor pose is cached per screen. When the optional SpatialGUI renderer
 * reports it is capturing a container screen, its own render target and quad basis are read by
 * reflection instead.
 */
package com.rentatec.quitpeeking.client;

import com.rentatec.quitpeeking.client.mixin.AbstractContainerScreenAccessor;
import com.rentatec.quitpeeking.display.ScreenPanelPose;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.phys.Vec3;

/** Captures the Minecraft GUI and transmits it as low-rate PNG or JPEG frames. */
public final class ScreenFrameCapture {
	/**
	 * Side of the square output image in pixels; downsample either letterboxes the crop into it or
	 * stretches the crop to fill it.
	 */
	private static final int FRAME_SIZE = 384;
	/**
	 * 100,000,000 ns is 0.1 s, so capture returns early for any call sooner than that after the
	 * last accepted frame.
	 */
	private static final long FRAME_INTERVAL_NANOS = 100_000_000L; // 10 cuadros por segundo.
	/**
	 * Per-connection frame counter; it is reset to 0 whenever the connection changes, so the first
	 * frame then sent carries sequence 1.
	 */
	private static final AtomicLong SEQUENCE = new AtomicLong();
	/**
	 * Stays true from the moment a screenshot is requested until its encode task finishes, so
	 * frames are dropped rather than queued behind a slow encoder.
	 */
	private static final AtomicBoolean CAPTURE_PENDING = new AtomicBoolean();
	/**
	 * A single worker keeps PNG/JPEG encoding off the render thread and runs frames in request
	 * order; it is a daemon so it does not keep the JVM alive.
	 */
	private static final ExecutorService ENCODER = Executors.newSingleThreadExecutor(task -> {
		Thread thread = new Thread(task, "Quit Peeking frame encoder");
		thread.setDaemon(true);
		return thread;
	});

	/**
	 * The connection the current sequence belongs to, compared by reference identity.
	 */
	private static Object connection;
	/**
	 * Screen the cached flat pose was built for; the pose is reused while this screen stays open,
	 * so the flat panel stays where it first appeared.
	 */
	private static Screen normalAnchorScreen;
	private static ScreenPanelPose normalAnchorPose;
	private static long lastCaptureNanos;

	private ScreenFrameCapture() {
	}

	/** Captura inventarios estables. SpatialGUI emite su malla separada después. */
	public static void afterRender() {
		Minecraft client = Minecraft.getInstance();
		Screen screen = client.gui.screen();
		// Normal pass: capture only goes ahead here when the resulting pose is the flat, disabled
		// one.
		capture(client, screen, false);
	}

	/** Captura inmediatamente después del render 3D específico de SpatialGUI. */
	public static void afterSpatialGuiRender(Object renderedGuiRenderer) {
		Minecraft client = Minecraft.getInstance();
		Screen screen = client.gui.screen();
		if (screen == null) {
			return;
		}
		try {
			// Only the render pass whose GUI renderer is the same object as SpatialGUI's screen
			// renderer is accepted, so other GUI renderers drawn in the same frame are ignored.
			Object renderer = spatialRenderer(screen);
			if (renderer == null
					|| renderer.getClass().getMethod("getScreenGuiRenderer").invoke(renderer) != renderedGuiRenderer) {
				return;
			}
			capture(client, screen, true);
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			// SpatialGUI es opcional y no debe comprometer la captura normal del mod.
		}
	}

	private static void capture(Minecraft client, Screen screen, boolean afterSpatialDraw) {
		// With no player or no connection, all per-session state is cleared so a later connection
		// starts again from sequence 0.
		if (client.player == null || client.getConnection() == null) {
			resetConnection();
			return;
		}
		// Closing the screen drops the cached anchor, so the next screen gets a pose built from
		// the view at that time.
		if (screen == null) {
			normalAnchorScreen = null;
			normalAnchorPose = null;
		}

		Object currentConnection = client.getConnection();
		// A different connection object restarts numbering and the rate limit.
		if (currentConnection != connection) {
			connection = currentConnection;
			SEQUENCE.set(0);
			lastCaptureNanos = 0;
		}
		// Nothing is sent when no screen is open or when the server cannot receive the frame
		// channel.
		if (screen == null || !ClientPlayNetworking.canSend(ScreenFramePayload.TYPE)) {
			return;
		}
		// Early exit for the spatial pass, taken before the crop and pose are built.
		if (afterSpatialDraw && !isSpatialCapturing(screen)) {
			return;
		}
		// Example: with the last frame at t and now at t + 60 ms, 60,000,000 < 100,000,000, so the
		// call returns.
		long now = System.nanoTime();
		if (now - lastCaptureNanos < FRAME_INTERVAL_NANOS) {
			return;
		}

		WindowCrop crop = cropFor(client, screen);
		CaptureSource source = spatialSource(client, screen, crop);
		// When SpatialGUI gives its own target and pose, only its 3D render pass takes the frame, so
		// it is not sent twice. A capture that fell back to the flat anchor is the normal pass's.
		if (afterSpatialDraw != source.pose().enabled()) {
			return;
		}
		// The swap fails while an earlier frame is still being read back or encoded; the new frame
		// is skipped, and because the timestamp is left unchanged, the next call may try again.
		if (!CAPTURE_PENDING.compareAndSet(false, true)) {
			return;
		}

		// The timestamp and sequence are consumed only after the frame is committed, so skipped
		// calls use up neither.
		lastCaptureNanos = now;
		long sequence = SEQUENCE.incrementAndGet();
		try {
			// The flag is released in finally inside the encoder task, so a failed encode cannot
			// block later frames.
			Screenshot.takeScreenshot(source.target(), image -> ENCODER.execute(() -> {
				try {
					encodeAndSend(client, currentConnection, screen, crop, sequence, source.pose(), image);
				} finally {
					CAPTURE_PENDING.set(false);
				}
			}));
		} catch (RuntimeException exception) {
			// Cleared here so that an exception from the screenshot call does not leave capture
			// permanently blocked.
			CAPTURE_PENDING.set(false);
			// Un cuadro fallido no debe afectar gameplay ni provocar un informe repetido por segundo.
			QuitPeekingClient.LOGGER.debug("No se pudo capturar un cuadro de la interfaz", exception);
		}
	}

	/**
	 * Any reflection failure, including SpatialGUI not being loaded, counts as not capturing.
	 */
	private static boolean isSpatialCapturing(Screen screen) {
		try {
			Object renderer = spatialRenderer(screen);
			return renderer != null && (boolean) renderer.getClass().getMethod("shouldCapture").invoke(renderer);
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			return false;
		}
	}

	/**
	 * Returns null for non-container screens. Otherwise it calls the static
	 * SpatialGUIClient.renderer(); Class.forName throws when that class is absent, and callers
	 * catch it.
	 */
	private static Object spatialRenderer(Screen screen) throws ReflectiveOperationException {
		if (!(screen instanceof AbstractContainerScreen)) {
			return null;
		}
		Class<?> spatialClient = Class.forName("org.tastytrash.spatialGUI.client.SpatialGUIClient");
		return spatialClient.getMethod("renderer").invoke(null);
	}

	/**
	 * Container screens crop exactly to the image rectangle read through the accessor and turn
	 * widget isolation off. Other screens take the union of every widget's bounds plus a 2-unit
	 * margin, fall back to a central box when that union is empty, and add a title band unless the
	 * screen looks like a pause menu.
	 */
	private static WindowCrop cropFor(Minecraft client, Screen screen) {
		if (screen instanceof AbstractContainerScreen<?> container) {
			AbstractContainerScreenAccessor accessor = (AbstractContainerScreenAccessor) container;
			return new WindowCrop(accessor.qp$getLeftPos(), accessor.qp$getTopPos(),
					accessor.qp$getImageWidth(), accessor.qp$getImageHeight(), List.of(), false);
		}

		// The bounds start inverted so the first widget sets all four of them.
		int minX = screen.width;
		int minY = screen.height;
		int maxX = 0;
		int maxY = 0;
		List<GuiRect> visibleAreas = new ArrayList<>();
		for (GuiEventListener child : screen.children()) {
			if (child instanceof AbstractWidget widget) {
				// Incluye un margen para sombras y bordes.
				GuiRect area = new GuiRect(widget.getX() - 2, widget.getY() - 2,
						widget.getX() + widget.getWidth() + 2, widget.getY() + widget.getHeight() + 2);
				visibleAreas.add(area);
				minX = Math.min(minX, area.left());
				minY = Math.min(minY, area.top());
				maxX = Math.max(maxX, area.right());
				maxY = Math.max(maxY, area.bottom());
			}
		}
		// This is also reached when no child is an AbstractWidget. Example on a 480x270 screen:
		// width = min(480, max(240, 202)) = 240, height = min(270, max(180, 202)) = 202, with the
		// corner at (120, 34).
		if (maxX <= minX || maxY <= minY) {
			// Si el menú dibuja íntegramente sobre el panorama, lee una zona central razonable.
			int width = Math.min(screen.width, Math.max(240, screen.height * 3 / 4));
			int height = Math.min(screen.height, Math.max(180, screen.height * 3 / 4));
			minX = (screen.width - width) / 2;
			minY = (screen.height - height) / 2;
			maxX = minX + width;
			maxY = minY + height;
		}
		// A screen counts as a pause menu by its flag, by its class name, or by a title containing
		// "menu" or "menú"; such screens get no title band.
		String screenName = screen.getClass().getSimpleName().toLowerCase(Locale.ROOT);
		String screenTitle = screen.getTitle().getString().toLowerCase(Locale.ROOT);
		boolean pauseMenu = screen.isPauseScreen() || screenName.contains("pause")
				|| screenTitle.contains("menu") || screenTitle.contains("menú");
		if (!pauseMenu) {
			int titleWidth = client.font.width(screen.getTitle());
			// The title box is centred horizontally with 4 units of padding on each side and
			// starts 30 units above the widgets, clamped at the top of the screen.
			int titleX = (screen.width - titleWidth) / 2 - 4;
			int titleY = Math.max(0, minY - 30);
			GuiRect title = new GuiRect(titleX, titleY, titleX + titleWidth + 8, titleY + 20);
			visibleAreas.add(title);
			// Amplía el recorte para incluir el título, sin salir de la pantalla.
			minX = Math.max(0, Math.min(minX, title.left()));
			minY = Math.max(0, Math.min(minY, title.top()));
			maxX = Math.min(screen.width, Math.max(maxX, title.right()));
			maxY = Math.min(screen.height, Math.max(maxY, title.bottom()));
		}
		// Isolation is turned on, so pixels outside every recorded area become transparent.
		return new WindowCrop(minX, minY, maxX - minX, maxY - minY, List.copyOf(visibleAreas), true);
	}

	/**
	 * Runs on the encoder thread. The try-with-resources closes the native image whether encoding
	 * succeeds or throws.
	 */
	private static void encodeAndSend(Minecraft client, Object capturedConnection, Screen screen, WindowCrop crop,
			long sequence, ScreenPanelPose pose, NativeImage nativeImage) {
		byte[] bytes;
		try (nativeImage) {
			BufferedImage frame = downsample(nativeImage, client, crop, pose.enabled());
			bytes = encode(frame, "png");
			if (bytes.length > ScreenFramePayload.MAX_IMAGE_BYTES) {
				// Recurre a JPEG si el PNG excede el tamaño máximo del paquete.
				bytes = encodeJpegWithinLimit(frame);
			}
			// A frame still over the cap after the JPEG fallback is dropped; encodeJpegWithinLimit
			// signals this with an oversized array.
			if (bytes.length > ScreenFramePayload.MAX_IMAGE_BYTES) {
				return;
			}
		} catch (Exception exception) {
			QuitPeekingClient.LOGGER.debug("No se pudo codificar un cuadro de la interfaz", exception);
			return;
		}
		byte[] payload = bytes;
		// Sending goes back to the client thread and happens only if the connection and the open
		// screen are still the captured ones, so a frame finished after a screen change or
		// reconnect is discarded.
		client.execute(() -> {
			if (client.getConnection() == capturedConnection && client.gui.screen() == screen
					&& ClientPlayNetworking.canSend(ScreenFramePayload.TYPE)) {
				ClientPlayNetworking.send(new ScreenFramePayload(sequence, payload, pose));
			}
		});
	}

	/**
	 * Uses SpatialGUI's inventory render target and quad basis only for a capturing container
	 * screen. Any missing object, failed reflective call or invalid pose falls back to the main
	 * render target with the flat anchor.
	 */
	private static CaptureSource spatialSource(Minecraft client, Screen screen, WindowCrop crop) {
		if (!(screen instanceof AbstractContainerScreen)) {
			return new CaptureSource(client.gameRenderer.mainRenderTarget(), normalAnchor(client, screen));
		}
		try {
			Class<?> spatialClient = Class.forName("org.tastytrash.spatialGUI.client.SpatialGUIClient");
			Object renderer = spatialClient.getMethod("renderer").invoke(null);
			if (renderer == null || !(boolean) renderer.getClass().getMethod("shouldCapture").invoke(renderer)) {
				return new CaptureSource(client.gameRenderer.mainRenderTarget(), normalAnchor(client, screen));
			}
			Object targetManager = renderer.getClass().getMethod("getTargetManager").invoke(renderer);
			Object targetObject = targetManager.getClass().getMethod("getInventoryTarget").invoke(targetManager);
			Object inventoryRenderer = renderer.getClass().getMethod("getInventoryRenderer").invoke(renderer);
			Object basis = inventoryRenderer.getClass().getMethod("getQuadBasis").invoke(inventoryRenderer);
			if (!(targetObject instanceof RenderTarget target) || basis == null) {
				return new CaptureSource(client.gameRenderer.mainRenderTarget(), normalAnchor(client, screen));
			}
			// Positions are relative to the player: the camera offset plus the basis centre
			// offset, then shifted to the crop centre.
			Vec3 camera = client.gameRenderer.mainCamera().position();
			Vec3 player = client.player.position();
			float centerX = crop.left() + crop.width() * 0.5F;
			float centerY = crop.top() + crop.height() * 0.5F;
			float screenWidth = Math.max(1, screen.width);
			float screenHeight = Math.max(1, screen.height);
			float halfWidth = basisFloat(basis, "halfWidth");
			float halfHeight = basisFloat(basis, "halfHeight");
			float[] center = vector(basis, "centerOffset");
			float[] right = vector(basis, "right");
			float[] up = vector(basis, "up");
			boolean firstPerson = false;
			try {
				firstPerson = (boolean) spatialClient.getMethod("getEffectiveFirstPersonMode").invoke(null);
			} catch (ReflectiveOperationException | RuntimeException ignored) {
				// SpatialGUI no expuso el modo efectivo en esta versión.
			}
			// Moves from the screen centre to the crop centre on the quad, where the full screen
			// width spans 2 * halfWidth. Y is flipped because GUI y grows downward. Example:
			// screen width 400, crop centre x 250, halfWidth 0.5 gives (250 - 200) / 400 * 1.0 =
			// 0.125 along right.
			float cropOffsetX = (centerX - screenWidth * 0.5F) / screenWidth * halfWidth * 2.0F;
			float cropOffsetY = (screenHeight * 0.5F - centerY) / screenHeight * halfHeight * 2.0F;
			float x = (float) (camera.x - player.x) + center[0] + right[0] * cropOffsetX + up[0] * cropOffsetY;
			float y = (float) (camera.y - player.y) + center[1] + right[1] * cropOffsetX + up[1] * cropOffsetY;
			float z = (float) (camera.z - player.z) + center[2] + right[2] * cropOffsetX + up[2] * cropOffsetY;
			// Half sizes are scaled by the share of the screen the crop covers; for example, a
			// 200-wide crop on a 400-wide screen halves halfWidth.
			ScreenPanelPose pose = new ScreenPanelPose(true, firstPerson, x, y, z,
					right[0], right[1], right[2], up[0], up[1], up[2],
					halfWidth * crop.width() / screenWidth, halfHeight * crop.height() / screenHeight);
			if (!valid(pose)) {
				return new CaptureSource(client.gameRenderer.mainRenderTarget(), normalAnchor(client, screen));
			}
			return new CaptureSource(target, pose);
		} catch (ReflectiveOperationException | RuntimeException exception) {
			return new CaptureSource(client.gameRenderer.mainRenderTarget(), normalAnchor(client, screen));
		}
	}

	/**
	 * Places the panel 0.82 along the look direction from the camera and 0.20 lower, with a
	 * horizontal right vector and an up vector tilted by pitch. Example: yaw 0, pitch 0 gives
	 * forward (0, 0, 1), right (1, 0, 0) and up (0, 1, 0).
	 */
	private static ScreenPanelPose normalAnchor(Minecraft client, Screen screen) {
		if (screen == normalAnchorScreen && normalAnchorPose != null) {
			return normalAnchorPose;
		}
		Vec3 camera = client.gameRenderer.mainCamera().position();
		Vec3 player = client.player.position();
		double yaw = Math.toRadians(client.player.getYRot());
		double pitch = Math.toRadians(client.player.getXRot());
		float sinYaw = (float) Math.sin(yaw);
		float cosYaw = (float) Math.cos(yaw);
		float sinPitch = (float) Math.sin(pitch);
		float cosPitch = (float) Math.cos(pitch);
		float forwardX = -sinYaw * cosPitch;
		float forwardY = -sinPitch;
		float forwardZ = cosYaw * cosPitch;
		float centerX = (float) (camera.x - player.x) + forwardX * 0.82F;
		float centerY = (float) (camera.y - player.y) - 0.20F + forwardY * 0.82F;
		float centerZ = (float) (camera.z - player.z) + forwardZ * 0.82F;
		float rightX = cosYaw;
		float rightZ = sinYaw;
		// El vector vertical se inclina con el cabeceo del jugador.
		float upX = -sinYaw * sinPitch;
		float upY = cosPitch;
		float upZ = cosYaw * sinPitch;
		normalAnchorScreen = screen;
		normalAnchorPose = new ScreenPanelPose(false, false, centerX, centerY, centerZ,
				rightX, 0.0F, rightZ, upX, upY, upZ, 0.50F, 0.50F);
		return normalAnchorPose;
	}

	/**
	 * Accepts any Number return from the named accessor.
	 */
	private static float basisFloat(Object basis, String accessor) throws ReflectiveOperationException {
		return ((Number) basis.getClass().getMethod(accessor).invoke(basis)).floatValue();
	}

	/**
	 * Reads x(), y() and z() reflectively from whatever vector type the basis returns.
	 */
	private static float[] vector(Object basis, String accessor) throws ReflectiveOperationException {
		Object vector = basis.getClass().getMethod(accessor).invoke(basis);
		Class<?> type = vector.getClass();
		return new float[] {
				((Number) type.getMethod("x").invoke(vector)).floatValue(),
				((Number) type.getMethod("y").invoke(vector)).floatValue(),
				((Number) type.getMethod("z").invoke(vector)).floatValue()
		};
	}

	/**
	 * Rejects any non-finite value, any centre more than 16 blocks from the player on an axis, and
	 * any half size outside (0.02, 8].
	 */
	private static boolean valid(ScreenPanelPose pose) {
		for (float value : pose.values()) {
			if (!Float.isFinite(value)) {
				return false;
			}
		}
		return Math.abs(pose.x()) <= 16.0F && Math.abs(pose.y()) <= 16.0F && Math.abs(pose.z()) <= 16.0F
				&& pose.halfWidth() > 0.02F && pose.halfWidth() <= 8.0F
				&& pose.halfHeight() > 0.02F && pose.halfHeight() <= 8.0F;
	}

	/**
	 * Nearest-neighbour sampling at each output pixel's centre, mapped from GUI units to native
	 * pixels. Example flat crop 176x166: fit = min(2.18, 2.31) = 2.18, drawn at 384x362 with
	 * offsetY 11.
	 */
	private static BufferedImage downsample(NativeImage image, Minecraft client, WindowCrop crop, boolean spatial) {
		// Convierte coordenadas lógicas de la GUI a píxeles nativos antes de recortar.
		double scaleX = image.getWidth() / (double) client.getWindow().getGuiScaledWidth();
		double scaleY = image.getHeight() / (double) client.getWindow().getGuiScaledHeight();
		double left = crop.left() * scaleX;
		double top = crop.top() * scaleY;
		double cropWidth = crop.width() * scaleX;
		double cropHeight = crop.height() * scaleY;
		// La salida es cuadrada; se conserva el GUI completo con letterboxing transparente.
		double fit = Math.min((double) FRAME_SIZE / crop.width(), (double) FRAME_SIZE / crop.height());
		// Spatial frames fill the whole square without letterboxing; the pose's half sizes carry
		// the crop's proportions.
		int drawWidth = spatial ? FRAME_SIZE : Math.max(1, (int) Math.round(crop.width() * fit));
		int drawHeight = spatial ? FRAME_SIZE : Math.max(1, (int) Math.round(crop.height() * fit));
		int offsetX = (FRAME_SIZE - drawWidth) / 2;
		int offsetY = (FRAME_SIZE - drawHeight) / 2;
		BufferedImage output = new BufferedImage(FRAME_SIZE, FRAME_SIZE, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < drawHeight; y++) {
			// Clamping keeps sample positions inside the native image even when the crop reaches
			// its edge.
			int sourceY = clamp((int) (top + (y + 0.5D) * cropHeight / drawHeight), 0, image.getHeight() - 1);
			for (int x = 0; x < drawWidth; x++) {
				int sourceX = clamp((int) (left + (x + 0.5D) * cropWidth / drawWidth), 0, image.getWidth() - 1);
				// Acepta el píxel únicamente si cae sobre la geometría declarada de un widget;
				// de lo contrario queda transparente.
				double guiX = crop.left() + (x + 0.5D) * crop.width() / drawWidth;
				double guiY = crop.top() + (y + 0.5D) * crop.height() / drawHeight;
				if (crop.isolateWidgets() && crop.visibleAreas().stream().noneMatch(area -> area.contains(guiX, guiY))) {
					// 0 is fully transparent black in ARGB.
					output.setRGB(offsetX + x, offsetY + y, 0);
					continue;
				}
				output.setRGB(offsetX + x, offsetY + y, image.getPixel(sourceX, sourceY));
			}
		}
		return output;
	}

	/**
	 * Encodes the whole image in memory with ImageIO's default writer for the given format.
	 */
	private static byte[] encode(BufferedImage image, String format) throws Exception {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		ImageIO.write(image, format, output);
		return output.toByteArray();
	}

	private static byte[] encodeJpegWithinLimit(BufferedImage image) throws Exception {
		// JPEG no admite transparencia; conserva el lienzo translúcido compuesto sobre negro.
		BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(),
				BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = rgb.createGraphics();
		try {
			graphics.setColor(Color.BLACK);
			graphics.fillRect(0, 0, rgb.getWidth(), rgb.getHeight());
			graphics.drawImage(image, 0, 0, null);
		} finally {
			graphics.dispose();
		}
		// Reduce la calidad progresivamente hasta que el resultado quepa en el máximo.
		for (float quality : new float[] {0.92F, 0.86F, 0.80F, 0.74F, 0.68F, 0.60F, 0.50F, 0.40F}) {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			// A fresh writer is taken for each quality step and disposed after it.
			ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
			try (ImageOutputStream stream = ImageIO.createImageOutputStream(output)) {
				ImageWriteParam parameters = writer.getDefaultWriteParam();
				parameters.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				parameters.setCompressionQuality(quality);
				writer.setOutput(stream);
				writer.write(null, new IIOImage(rgb, null, null), parameters);
			} finally {
				writer.dispose();
			}
			byte[] encoded = output.toByteArray();
			if (encoded.length <= ScreenFramePayload.MAX_IMAGE_BYTES) {
				return encoded;
			}
		}
		// Devuelve un tamaño excesivo para que el llamador descarte el cuadro.
		return new byte[ScreenFramePayload.MAX_IMAGE_BYTES + 1];
	}


	/**
	 * Limits value to the inclusive range [min, max].
	 */
	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * Clears everything tied to a session so the next connection starts fresh.
	 */
	private static void resetConnection() {
		connection = null;
		normalAnchorScreen = null;
		normalAnchorPose = null;
		lastCaptureNanos = 0;
		SEQUENCE.set(0);
	}

	/**
	 * Crop in GUI-scaled units; visibleAreas and isolateWidgets matter only for non-container
	 * screens.
	 */
	private record WindowCrop(int left, int top, int width, int height, List<GuiRect> visibleAreas,
			boolean isolateWidgets) {
	}

	/**
	 * Pairs the render target to read back with the pose sent alongside the frame.
	 */
	private record CaptureSource(RenderTarget target, ScreenPanelPose pose) {
	}

	/**
	 * Both edges are inclusive, so a point on the border counts as inside.
	 */
	private record GuiRect(int left, int top, int right, int bottom) {
		boolean contains(double x, double y) {
			return x >= left && x <= right && y >= top && y <= bottom;
		}
	}
}
