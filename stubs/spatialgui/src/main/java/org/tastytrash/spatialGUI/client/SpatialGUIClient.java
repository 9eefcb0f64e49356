package org.tastytrash.spatialGUI.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.gui.render.GuiRenderer;

import org.joml.Vector3f;

/**
 * Stand-in for SpatialGUI, a mod that draws the inventory as a panel in the world: the renderer
 * that holds its off-screen target and the panel's geometry, as the host sets them.
 */
public final class SpatialGUIClient {
    private static Renderer renderer;
    private static boolean firstPersonMode;

    private SpatialGUIClient() {
    }

    public static Renderer renderer() {
        return renderer;
    }

    public static boolean getEffectiveFirstPersonMode() {
        return firstPersonMode;
    }

    /** Host: installs the renderer, or removes it with null. */
    public static void install(Renderer installed, boolean firstPerson) {
        renderer = installed;
        firstPersonMode = firstPerson;
    }

    /** The panel's geometry: half sizes, centre from the camera, and its right and up vectors. */
    public record QuadBasis(float halfWidth, float halfHeight, Vector3f centerOffset, Vector3f right, Vector3f up) {
    }

    /** Draws the inventory into its own target, with its own GUI renderer. */
    public static final class Renderer {
        private final GuiRenderer screenGuiRenderer = new GuiRenderer();
        private final TargetManager targetManager;
        private final InventoryRenderer inventoryRenderer;
        private final boolean capture;

        public Renderer(RenderTarget inventoryTarget, QuadBasis basis, boolean capture) {
            this.targetManager = new TargetManager(inventoryTarget);
            this.inventoryRenderer = new InventoryRenderer(basis);
            this.capture = capture;
        }

        public boolean shouldCapture() {
            return capture;
        }

        public GuiRenderer getScreenGuiRenderer() {
            return screenGuiRenderer;
        }

        public TargetManager getTargetManager() {
            return targetManager;
        }

        public InventoryRenderer getInventoryRenderer() {
            return inventoryRenderer;
        }
    }

    /** Holds the off-screen target the inventory is drawn into. */
    public static final class TargetManager {
        private final RenderTarget inventoryTarget;

        TargetManager(RenderTarget inventoryTarget) {
            this.inventoryTarget = inventoryTarget;
        }

        public RenderTarget getInventoryTarget() {
            return inventoryTarget;
        }
    }

    /** Places the inventory panel. */
    public static final class InventoryRenderer {
        private final QuadBasis basis;

        InventoryRenderer(QuadBasis basis) {
            this.basis = basis;
        }

        public QuadBasis getQuadBasis() {
            return basis;
        }
    }
}
