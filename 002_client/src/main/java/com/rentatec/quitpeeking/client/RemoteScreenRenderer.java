/*
 * Keeps one dynamic texture per remote player, built from display payloads, and draws it as a
 * translucent, rounded quad during level rendering. accept decodes each image and, for a new
 * player, creates the texture; for a known player it updates the texture only when the sequence is
 * newer. An empty image removes the player's entry. collect runs on each level render: it drops
 * entries older than five seconds, skips players who are not loaded or are more than 12 blocks
 * from the camera, and places the panel from the sent pose or in front of the player. drawPanel
 * then emits the quad strips. All state lives in the static SCREENS map, which clear empties.
 */
package com.rentatec.quitpeeking.client;

import com.rentatec.quitpeeking.display.ScreenPanelPose;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class RemoteScreenRenderer {
	/**
	 * Decoded frames that are not exactly this size in both dimensions are discarded.
	 */
	private static final int FRAME_SIZE = 384;
	/**
	 * 12 squared, compared against squared distance so no square root is needed.
	 */
	private static final double MAX_VIEW_DISTANCE_SQUARED = 144;
	/**
	 * Five seconds, measured from the last accepted frame; once a sender stops, its panel is
	 * released during the next collect after that.
	 */
	private static final long MAX_FRAME_AGE_NANOS = 5_000_000_000L;
	private static final Map<UUID, RemoteScreen> SCREENS = new HashMap<>();

	private RemoteScreenRenderer() {
	}

	public static void register() {
		LevelRenderEvents.COLLECT_SUBMITS.register(RemoteScreenRenderer::collect);
	}

	public static void accept(ScreenDisplayPayload payload) {
		Minecraft client = Minecraft.getInstance();
		// An empty image signals removal: the entry is dropped and its texture released.
		if (payload.image().length == 0) {
			RemoteScreen removed = SCREENS.remove(payload.playerId());
			if (removed != null) {
				client.getTextureManager().release(removed.textureId());
			}
			return;
		}

		try {
			NativeImage pixels = NativeImage.read(payload.image());
			// NativeImage holds native memory, so every path that does not hand the image to a
			// texture closes it.
			if (pixels.getWidth() != FRAME_SIZE || pixels.getHeight() != FRAME_SIZE) {
				pixels.close();
				return;
			}

			RemoteScreen screen = SCREENS.get(payload.playerId());
			if (screen == null) {
				// The id is derived from the player's UUID, so every frame from that player reuses
				// the same registered texture.
				Identifier textureId = Identifier.fromNamespaceAndPath(QuitPeekingClient.MOD_ID,
						"remote/" + payload.playerId().toString().replace('-', '_'));
				DynamicTexture texture = new DynamicTexture(() -> "Quit Peeking screen", pixels);
				client.getTextureManager().register(textureId, texture);
				SCREENS.put(payload.playerId(), new RemoteScreen(textureId, texture, payload.sequence(), System.nanoTime(), payload.pose()));
			} else if (payload.sequence() > screen.sequence()) {
				screen.texture().setPixels(pixels);
				screen.texture().upload();
				SCREENS.put(payload.playerId(), new RemoteScreen(screen.textureId(), screen.texture(), payload.sequence(), System.nanoTime(), payload.pose()));
			} else {
				pixels.close();
			}
		} catch (IOException | RuntimeException exception) {
			QuitPeekingClient.LOGGER.debug("No se pudo preparar la textura de una interfaz remota", exception);
		}
	}

	public static void clear() {
		Minecraft client = Minecraft.getInstance();
		for (RemoteScreen screen : SCREENS.values()) {
			client.getTextureManager().release(screen.textureId());
		}
		SCREENS.clear();
	}

	private static void collect(LevelRenderContext context) {
		Minecraft client = Minecraft.getInstance();
		if (client.level == null || SCREENS.isEmpty()) {
			return;
		}
		Vec3 camera = context.levelState().cameraRenderState.pos;
		Iterator<Map.Entry<UUID, RemoteScreen>> iterator = SCREENS.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<UUID, RemoteScreen> entry = iterator.next();
			// Removal goes through the iterator so that the map can be changed while it is being
			// walked.
			if (System.nanoTime() - entry.getValue().receivedAtNanos() > MAX_FRAME_AGE_NANOS) {
				client.getTextureManager().release(entry.getValue().textureId());
				iterator.remove();
				continue;
			}
			Player target = client.level.getPlayerByUUID(entry.getKey());
			// Out-of-range or unloaded players are skipped but keep their entry until it ages out.
			if (target == null || target.distanceToSqr(camera) > MAX_VIEW_DISTANCE_SQUARED) {
				continue;
			}

			ScreenPanelPose panel = entry.getValue().pose();
			boolean hasPanelPose = panel.hasTransform();
			double yaw = Math.toRadians(target.getYRot());
			// Forward direction from the player's yaw: yaw 0 gives (0, 0, 1), and yaw 90 degrees
			// gives (-1, 0, 0). Without a pose, the panel sits 0.82 blocks ahead and 1.42 above
			// the player's position.
			double forwardX = -Math.sin(yaw);
			double forwardZ = Math.cos(yaw);
			double panelX = hasPanelPose ? target.getX() + panel.x() : target.getX() + forwardX * 0.82;
			double panelY = hasPanelPose ? target.getY() + panel.y() : target.getY() + 1.42;
			double panelZ = hasPanelPose ? target.getZ() + panel.z() : target.getZ() + forwardZ * 0.82;
			// The pose stack is camera-relative, so the panel position is turned into an offset
			// from the camera.
			double x = panelX - camera.x;
			double y = panelY - camera.y;
			double z = panelZ - camera.z;
			// The fallback right vector is forward turned a quarter turn: at yaw 0 it is (1, 0,
			// 0).
			float rightX = hasPanelPose ? panel.rightX() : (float) Math.cos(yaw);
			float rightY = hasPanelPose ? panel.rightY() : 0F;
			float rightZ = hasPanelPose ? panel.rightZ() : (float) Math.sin(yaw);
			float upX = hasPanelPose ? panel.upX() : 0F;
			float upY = hasPanelPose ? panel.upY() : 1F;
			float upZ = hasPanelPose ? panel.upZ() : 0F;
			// normal = right × up; for example, right (1,0,0) and up (0,1,0) give (0,0,1).
			float normalX = rightY * upZ - rightZ * upY;
			float normalY = rightZ * upX - rightX * upZ;
			float normalZ = rightX * upY - rightY * upX;
			// True when the camera lies on the negative side of the normal; the U coordinates are
			// then mirrored so the image still reads left to right from behind.
			boolean rearView = (camera.x - panelX) * normalX + (camera.y - panelY) * normalY
					+ (camera.z - panelZ) * normalZ < 0;

			PoseStack poseStack = context.poseStack();
			poseStack.pushPose();
			poseStack.translate(x, y, z);
			if (hasPanelPose) {
				// The normalised right, up and normal vectors become the columns of a rotation
				// matrix, which is turned into a quaternion that maps the unit quad's X, Y and Z
				// onto the panel's axes.
				Vector3f right = new Vector3f(rightX, rightY, rightZ).normalize();
				Vector3f up = new Vector3f(upX, upY, upZ).normalize();
				Vector3f normal = new Vector3f(right).cross(up).normalize();
				Matrix3f basis = new Matrix3f().setColumn(0, right).setColumn(1, up).setColumn(2, normal);
				poseStack.mulPose(new Quaternionf().setFromUnnormalized(basis).normalize());
				// The unit quad spans -0.5..0.5, so scaling by twice the half extents gives the
				// full size. For example, halfWidth 0.4 with scale 1.5 gives 1.2 blocks. Enabled
				// poses use the 2D or 3D scale depending on firstPerson; otherwise the normal
				// scale is used.
				if (panel.enabled()) {
					double scale = panel.firstPerson() ? QuitPeekingClient.CONFIG.spatial2dScale()
							: QuitPeekingClient.CONFIG.spatial3dScale();
					poseStack.scale((float) (panel.halfWidth() * 2F * scale),
							(float) (panel.halfHeight() * 2F * scale), 1F);
				} else {
					double scale = QuitPeekingClient.CONFIG.normalScale();
					poseStack.scale((float) (panel.halfWidth() * 2F * scale),
							(float) (panel.halfHeight() * 2F * scale), 1F);
				}
			} else {
				// Without a pose, the quad turns with the player's yaw and is normalScale blocks
				// on each side.
				poseStack.mulPose(new Quaternionf().rotateY((float) -yaw));
				poseStack.scale((float) QuitPeekingClient.CONFIG.normalScale(),
						(float) QuitPeekingClient.CONFIG.normalScale(), 1F);
			}
			int cornerRadius = QuitPeekingClient.CONFIG.cornerRadius();
			// The radius is read here and captured by the lambda, so the geometry uses the value
			// read in this frame.
			context.submitNodeCollector().submitCustomGeometry(poseStack, RenderTypes.entityTranslucent(entry.getValue().textureId()),
					(pose, vertices) -> drawPanel(pose, vertices, rearView, cornerRadius));
			poseStack.popPose();
		}
	}

	private static void drawPanel(PoseStack.Pose pose, VertexConsumer vertices, boolean rearView, int radiusPixels) {
		// The pixel radius is divided by 256 to give a fraction of the unit quad and capped at
		// 0.49 so that opposite corners never meet; 32 pixels gives 0.125. A radius of zero or
		// less draws one plain rectangle.
		float radius = Math.min(0.49F, radiusPixels / 256F);
		if (radius <= 0F) {
			drawStrip(pose, vertices, rearView, -0.5F, 0.5F, -0.5F, 0.5F, -0.5F, 0.5F);
			return;
		}

		// Each corner arc is cut into at least 8 horizontal strips, or one per pixel of radius
		// when that is larger.
		int arcSteps = Math.max(8, radiusPixels);
		float straightTop = 0.5F - radius;
		float straightBottom = -straightTop;

		// The panel is drawn top to bottom: the upper rounded band from 0.5 down to straightTop,
		// one full-width middle strip, then the lower rounded band.
		for (int step = 0; step < arcSteps; step++) {
			float top = 0.5F - radius * step / arcSteps;
			float bottom = 0.5F - radius * (step + 1) / arcSteps;
			float topHalfWidth = roundedHalfWidth(top, radius);
			float bottomHalfWidth = roundedHalfWidth(bottom, radius);
			drawStrip(pose, vertices, rearView, top, bottom, -topHalfWidth, topHalfWidth,
					-bottomHalfWidth, bottomHalfWidth);
		}

		drawStrip(pose, vertices, rearView, straightTop, straightBottom, -0.5F, 0.5F, -0.5F, 0.5F);

		for (int step = 0; step < arcSteps; step++) {
			float top = straightBottom - radius * step / arcSteps;
			float bottom = straightBottom - radius * (step + 1) / arcSteps;
			float topHalfWidth = roundedHalfWidth(top, radius);
			float bottomHalfWidth = roundedHalfWidth(bottom, radius);
			drawStrip(pose, vertices, rearView, top, bottom, -topHalfWidth, topHalfWidth,
					-bottomHalfWidth, bottomHalfWidth);
		}
	}

	/**
	 * Inside the straight band the half width is the full 0.5. Beyond it, the edge follows a
	 * circle centred at straightEdge. With radius 0.125 at y = 0.5, offset is 0.125 and the root
	 * is 0, giving 0.375. Math.max keeps float error from making the root negative.
	 */
	private static float roundedHalfWidth(float y, float radius) {
		float distanceFromCenter = Math.abs(y);
		float straightEdge = 0.5F - radius;
		if (distanceFromCenter <= straightEdge) {
			return 0.5F;
		}
		float offset = distanceFromCenter - straightEdge;
		return straightEdge + (float) Math.sqrt(Math.max(0F, radius * radius - offset * offset));
	}

	private static void drawStrip(PoseStack.Pose pose, VertexConsumer vertices, boolean rearView,
			float topY, float bottomY, float leftTop, float rightTop, float leftBottom, float rightBottom) {
		// White RGB leaves the texture colours unchanged, and only the configured alpha in the top
		// byte fades the panel. Light 0xf000f0 is full brightness.
		int translucentWhite = (QuitPeekingClient.CONFIG.alpha() << 24) | 0xffffff;
		float topLeftU = textureU(leftTop, rearView);
		float topRightU = textureU(rightTop, rearView);
		float bottomLeftU = textureU(leftBottom, rearView);
		float bottomRightU = textureU(rightBottom, rearView);
		// V runs opposite to Y: y = 0.5 maps to the image's top row (V = 0), and y = -0.5 maps to
		// V = 1.
		float topV = 0.5F - topY;
		float bottomV = 0.5F - bottomY;

		// Vertices go top-left, bottom-left, bottom-right, top-right, each with a +Z normal in
		// quad space.
		vertices.addVertex(pose, leftTop, topY, 0F).setColor(translucentWhite).setUv(topLeftU, topV)
				.setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xf000f0).setNormal(pose, 0F, 0F, 1F);
		vertices.addVertex(pose, leftBottom, bottomY, 0F).setColor(translucentWhite).setUv(bottomLeftU, bottomV)
				.setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xf000f0).setNormal(pose, 0F, 0F, 1F);
		vertices.addVertex(pose, rightBottom, bottomY, 0F).setColor(translucentWhite).setUv(bottomRightU, bottomV)
				.setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xf000f0).setNormal(pose, 0F, 0F, 1F);
		vertices.addVertex(pose, rightTop, topY, 0F).setColor(translucentWhite).setUv(topRightU, topV)
				.setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xf000f0).setNormal(pose, 0F, 0F, 1F);
	}

	private static float textureU(float x, boolean rearView) {
		// Maps quad X from -0.5..0.5 to U 0..1, flipped when viewed from behind.
		float u = x + 0.5F;
		return rearView ? 1F - u : u;
	}

	/**
	 * Immutable, so each accepted frame replaces the map entry; the texture object itself is
	 * shared across replacements.
	 */
	private record RemoteScreen(Identifier textureId, DynamicTexture texture, long sequence, long receivedAtNanos,
			ScreenPanelPose pose) {
	}
}
