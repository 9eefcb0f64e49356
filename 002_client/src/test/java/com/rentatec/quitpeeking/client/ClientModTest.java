/*
 * Starts the Fabric client mod once through GameHost and, with a fresh connection per test, checks
 * its three jobs. It sends status bytes on quit_peeking:main from the open screen and the mouse.
 * It crops, encodes and sends screen frames on quit_peeking:frame. It draws panels received on
 * quit_peeking:display as textured quads near their sender. Frames are encoded off the game thread
 * and handed back as a client task, so capture tests call afterRender and then awaitEncodedFrame
 * before reading frames(). The settings tests read and write a properties file under
 * target/test-config.
 */
package com.rentatec.quitpeeking.client;

import static com.rentatec.quitpeeking.client.GameHost.CLIENT;
import static com.rentatec.quitpeeking.client.GameHost.awaitEncodedFrame;
import static com.rentatec.quitpeeking.client.GameHost.connect;
import static com.rentatec.quitpeeking.client.GameHost.frames;
import static com.rentatec.quitpeeking.client.GameHost.image;
import static com.rentatec.quitpeeking.client.GameHost.sent;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rentatec.quitpeeking.client.GameHost.ChestContainerScreen;
import com.rentatec.quitpeeking.display.ScreenPanelPose;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.render.GuiRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.tastytrash.spatialGUI.client.SpatialGUIClient;

/** The client mod as the stand-in game starts it from fabric.mod.json. */
class ClientModTest {
    static final String STATUS = "quit_peeking:main";

    @BeforeEach
    void start() {
        connect();
    }

    /** Screens are told apart by their class names alone. */
    static class PlainScreen extends Screen {
        PlainScreen() {
            super(Component.literal("Prueba"));
        }
    }

    static class InventoryScreen extends PlainScreen {
    }

    static class ChatScreen extends PlainScreen {
    }

    static class PauseScreen extends PlainScreen {
    }

    static class VideoOptionsScreen extends PlainScreen {
    }

    static class CraftingScreen extends PlainScreen {
    }

    static class FurnaceScreen extends PlainScreen {
    }

    /** A settings-like screen with one button and a centred title. */
    static class ButtonScreen extends PlainScreen {
        @Override
        protected void init() {
            // One 200 by 20 button at (100, 100); the crop test expects only this button and the
            // title strip above it to survive.
            addRenderableWidget(Button.builder(Component.literal("OK"), button -> { }).bounds(100, 100, 200, 20).build());
        }

        /**
         * Returns false here, while the other test screens keep the default; the classification
         * test expects kind 7 for this screen.
         */
        @Override
        public boolean isPauseScreen() {
            return false;
        }
    }

    static void paint(BufferedImage target, Color color, int left, int top, int width, int height) {
        Graphics2D graphics = target.createGraphics();
        graphics.setColor(color);
        graphics.fillRect(left, top, width, height);
        graphics.dispose();
    }

    /**
     * A flat capture reads the main render target's pixels, so painting here sets what the frame
     * shows.
     */
    static BufferedImage target() {
        return CLIENT.gameRenderer.mainRenderTarget().pixels();
    }

    /** Ticks until the mod sends a status, at most four times. */
    static byte[] tickUntilStatus() {
        // Counting from the current total ignores earlier statuses; the loop stops at the first
        // new one, and the assertion fails if none came within four ticks.
        int before = sent(STATUS).size();
        for (int tick = 0; tick < 4 && sent(STATUS).size() == before; tick++) {
            CLIENT.tick();
        }
        assertEquals(before + 1, sent(STATUS).size(), "one status within four ticks");
        return sent(STATUS).get(before);
    }

    @Test
    void startsFromFabricModJsonWithItsMixins() throws Exception {
        // Both entry points must be the mod's own classes, and every mixin listed in
        // quit_peeking.mixins.json must load by its package-qualified name.
        assertInstanceOf(QuitPeekingClient.class, FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class).get(0));
        assertInstanceOf(QuitPeekingModMenu.class, FabricLoader.getInstance().getEntrypoints("modmenu", ModMenuApi.class).get(0));
        JsonObject mixins;
        try (InputStreamReader reader = new InputStreamReader(getClass().getResourceAsStream("/quit_peeking.mixins.json"), StandardCharsets.UTF_8)) {
            mixins = JsonParser.parseReader(reader).getAsJsonObject();
        }
        for (var name : mixins.getAsJsonArray("client")) {
            Class.forName(mixins.get("package").getAsString() + "." + name.getAsString());
        }
        assertEquals(3, mixins.getAsJsonArray("client").size());
        // With no screen and the mouse released, the first status is all zeros.
        assertArrayEquals(new byte[] {0, 0, 0, 0}, tickUntilStatus());
    }

    @Test
    void statusIsSentEveryFourthTickOnlyWhenItChanges() {
        // Takes the start-up status first, so the count below starts at one.
        tickUntilStatus();
        CLIENT.setScreenAndShow(new InventoryScreen());
        CLIENT.mouseHandler.set(640, 180, true);
        for (int tick = 0; tick < 3; tick++) {
            CLIENT.tick();
        }
        // Three ticks after the change still send nothing; the fourth sends kind 1, the two mouse
        // bytes and the pressed flag.
        assertEquals(1, sent(STATUS).size());
        CLIENT.tick();
        assertArrayEquals(new byte[] {1, (byte) 128, 64, 1}, sent(STATUS).get(1));
        // Eight more ticks include two more sending ticks, and with nothing changed neither sends.
        for (int tick = 0; tick < 8; tick++) {
            CLIENT.tick();
        }
        assertEquals(2, sent(STATUS).size(), "unchanged status is not sent again");
    }

    @Test
    void screensAreClassifiedByTheirClassNames() {
        tickUntilStatus();
        // Each screen's first status byte is collected; the chest and the furnace both give 3.
        Screen[] screens = {new ChatScreen(), new PauseScreen(), new VideoOptionsScreen(), new InventoryScreen(),
            new FurnaceScreen(), new CraftingScreen(), new ChestContainerScreen(), new ButtonScreen()};
        List<Integer> kinds = new ArrayList<>();
        for (Screen screen : screens) {
            CLIENT.setScreenAndShow(screen);
            kinds.add((int) tickUntilStatus()[0]);
        }
        assertEquals(List.of(6, 5, 4, 1, 3, 2, 3, 7), kinds);
    }

    @Test
    void capturesAContainerScreenAsAFlatPanelAtMostTenTimesASecond() throws Exception {
        // The whole target is blue and only the centred rectangle red: 352 by 332 is the 176 by
        // 166 container doubled, placed at ((1280 − 352) / 2, (720 − 332) / 2) = (464, 194).
        paint(target(), Color.BLUE, 0, 0, 1280, 720);
        CLIENT.setScreenAndShow(new ChestContainerScreen());
        paint(target(), Color.RED, 464, 194, 352, 332);
        // The second call comes within 100 ms of the first and takes no frame.
        ScreenFrameCapture.afterRender();
        ScreenFrameCapture.afterRender();
        awaitEncodedFrame();

        ScreenFramePayload frame = frames().get(0);
        BufferedImage image = image(frame.image());
        // The panel fills the 384-pixel width and leaves transparent bands above and below it, so
        // the middle row 192 is red end to end and pixel (192, 0) has alpha 0.
        assertEquals(384, image.getWidth());
        assertEquals(0, image.getRGB(192, 0) >>> 24, "letterbox above the 176x166 panel");
        for (int x = 0; x < 384; x++) {
            assertEquals(Color.RED.getRGB(), image.getRGB(x, 192), "the container panel, whole");
        }
        ScreenPanelPose pose = frame.pose();
        // A flat panel has the SpatialGUI flag off, half width 0.5, z 0.82, and y set 0.2 below
        // the eye height of 1.62.
        assertFalse(pose.enabled());
        assertEquals(0.5f, pose.halfWidth());
        assertEquals(0.82f, pose.z(), 1e-5f);
        assertEquals(1.62f - 0.2f, pose.y(), 1e-5f);

        Thread.sleep(100);
        ScreenFrameCapture.afterRender();
        awaitEncodedFrame();
        // The sequences are 1 and 2, so the skipped call used up no number.
        assertEquals(List.of(1L, 2L), frames().stream().map(ScreenFramePayload::sequence).toList(),
                "the second call within 100 ms took no frame");
    }

    @Test
    void spatialGuiFramesComeFromItsTargetWithItsPose() throws Exception {
        // The main target is red and SpatialGUI's own target green, so the frame's colour shows
        // which target was read.
        paint(target(), Color.RED, 0, 0, 1280, 720);
        RenderTarget inventory = new RenderTarget(1280, 720);
        paint(inventory.pixels(), Color.GREEN, 0, 0, 1280, 720);
        SpatialGUIClient.QuadBasis basis = new SpatialGUIClient.QuadBasis(0.8f, 0.6f,
                new Vector3f(0, 0, 1), new Vector3f(1, 0, 0), new Vector3f(0, 1, 0));
        SpatialGUIClient.Renderer renderer = new SpatialGUIClient.Renderer(inventory, basis, true);
        // Installs SpatialGUI as capturing with this renderer; the finally block uninstalls it so
        // later tests see plain rendering.
        SpatialGUIClient.install(renderer, true);
        try {
            CLIENT.setScreenAndShow(new ChestContainerScreen());
            // While SpatialGUI is capturing, neither afterRender nor an unrelated GuiRenderer
            // takes the frame; only the renderer from getScreenGuiRenderer does.
            ScreenFrameCapture.afterRender();
            ScreenFrameCapture.afterSpatialGuiRender(new GuiRenderer());
            ScreenFrameCapture.afterSpatialGuiRender(renderer.getScreenGuiRenderer());
            awaitEncodedFrame();
        } finally {
            SpatialGUIClient.install(null, false);
        }
        ScreenFramePayload frame = frames().get(0);
        assertEquals(1, frame.sequence(), "only SpatialGUI's own render pass took a frame");
        assertTrue(frame.pose().enabled() && frame.pose().firstPerson());
        // The pose has y 1.62 and z 1, and its half width is 0.8 × 176 / 640 = 0.22.
        assertEquals(1.62f, frame.pose().y(), 1e-5f);
        assertEquals(1f, frame.pose().z(), 1e-5f);
        assertEquals(0.8f * 176 / 640, frame.pose().halfWidth(), 1e-5f);
        assertEquals(Color.GREEN.getRGB(), image(frame.image()).getRGB(0, 0), "the whole square, from its target");

        // Capturing but with no target: SpatialGUI's pass steps aside and the normal pass sends the flat panel.
        SpatialGUIClient.Renderer targetless = new SpatialGUIClient.Renderer(null, basis, true);
        SpatialGUIClient.install(targetless, false);
        try {
            // Sleeping 100 ms first lets this frame pass the rate limit.
            Thread.sleep(100);
            ScreenFrameCapture.afterSpatialGuiRender(targetless.getScreenGuiRenderer());
            ScreenFrameCapture.afterRender();
            awaitEncodedFrame();
        } finally {
            SpatialGUIClient.install(null, false);
        }
        assertFalse(frames().get(1).pose().enabled());
        assertEquals(Color.RED.getRGB(), image(frames().get(1).image()).getRGB(192, 192), "from the main target");
    }

    @Test
    void aWidgetScreenKeepsOnlyItsWidgetsAndTitle() throws Exception {
        paint(target(), Color.RED, 0, 0, 1280, 720);
        CLIENT.setScreenAndShow(new ButtonScreen());
        ScreenFrameCapture.afterRender();
        awaitEncodedFrame();
        BufferedImage image = image(frames().get(0).image());
        // Crop from (98, 68) to (342, 122): the button with its margin and the title strip above.
        assertEquals(Color.RED.getRGB(), image.getRGB(160, 215), "inside the button");
        assertEquals(0, image.getRGB(82, 168) >>> 24, "between the title and the button");
    }

    @Test
    void framesFallBackToJpegAndAreDroppedAboveTheLimit() throws Exception {
        // A fixed seed keeps the pixels the same on every run; a gradient with light noise is too
        // big as PNG but fits within 32,000 bytes as JPEG.
        Random random = new Random(1);
        CLIENT.setScreenAndShow(new ChestContainerScreen());
        for (int y = 194; y < 526; y++) {
            for (int x = 464; x < 816; x++) {
                target().setRGB(x, y, 0xFF000000 | (x / 3 + random.nextInt(24)) << 16 | (y / 3) << 8 | 0x40);
            }
        }
        ScreenFrameCapture.afterRender();
        awaitEncodedFrame();
        byte[] jpeg = frames().get(0).image();
        assertTrue(jpeg.length <= 32_000);
        // 0xFFD8 is the JPEG start-of-image marker.
        assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF, "JPEG, as the PNG was too big");

        // Pure random colours stay over 32,000 bytes even as JPEG, so frame 2 is dropped after
        // encoding.
        for (int y = 194; y < 526; y++) {
            for (int x = 464; x < 816; x++) {
                target().setRGB(x, y, 0xFF000000 | random.nextInt(0x1000000));
            }
        }
        Thread.sleep(100);
        ScreenFrameCapture.afterRender();
        // Painting red right away keeps later frames small; the loop retries every 100 ms, running
        // tasks each time, until a second frame arrives or 50 tries pass.
        paint(target(), Color.RED, 0, 0, 1280, 720);
        for (int attempt = 0; attempt < 50 && frames().size() == 1; attempt++) {
            Thread.sleep(100);
            ScreenFrameCapture.afterRender();
            CLIENT.runTasks();
        }
        // The dropped frame still used sequence 2, so the next frame sent is 3.
        assertEquals(3, frames().get(1).sequence(), "frame 2 was over 32000 bytes and dropped");
    }

    @Test
    void aFrameIsDroppedWhenTheScreenChangedWhileEncoding() throws Exception {
        CLIENT.setScreenAndShow(new ChestContainerScreen());
        ScreenFrameCapture.afterRender();
        // A new screen of the same class replaces the captured one before encoding ends, and the
        // result is discarded.
        CLIENT.setScreenAndShow(new ChestContainerScreen());
        awaitEncodedFrame();
        assertEquals(List.of(), frames());
    }

    static byte[] display(UUID sender, long sequence, Color color, float halfSize) throws Exception {
        BufferedImage image = new BufferedImage(384, 384, BufferedImage.TYPE_INT_ARGB);
        paint(image, color, 0, 0, 384, 384);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // Both flags are off, the offset from the sender is (0, 1.4, 0.8), two direction vectors
        // follow, and halfSize is used for both halves; halfSize 0 also sends an empty image.
        ScreenPanelPose pose = new ScreenPanelPose(false, false, 0, 1.4f, 0.8f, 1, 0, 0, 0, 1, 0, halfSize, halfSize);
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        ScreenDisplayPayload.CODEC.encode(buffer, new ScreenDisplayPayload(sender, sequence, halfSize == 0 ? new byte[0] : png.toByteArray(), pose));
        return buffer.toByteArray();
    }

    /**
     * Incoming payloads are handled as client tasks, so runTasks must run before the texture or
     * the drawn panels change.
     */
    static void receive(byte[] message) {
        CLIENT.getConnection().receive("quit_peeking:display", message);
        CLIENT.runTasks();
    }

    /**
     * Textures are named remote/ plus the sender's UUID with dashes turned into underscores; 0
     * means no texture is registered.
     */
    static int texturePixel(UUID sender) {
        var texture = CLIENT.getTextureManager().getTexture(Identifier.fromNamespaceAndPath("quit_peeking",
                "remote/" + sender.toString().replace('-', '_')));
        return texture == null ? 0 : texture.getPixels().getPixel(0, 0);
    }

    @Test
    void remotePanelsAreDrawnNearTheirSenderUntilAnEmptyImage() throws Exception {
        UUID sam = UUID.randomUUID();
        // Sam stands at (4, 64, 0), and his panel is placed around that position.
        CLIENT.level.addPlayer(new Player(sam, new Vec3(4, 64, 0), 0, 0));
        receive(display(sam, 1, Color.GREEN, 0.5f));
        var submissions = CLIENT.renderLevel().submitNodeCollector().submissions();
        assertEquals(1, submissions.size());
        Vec3 camera = CLIENT.gameRenderer.mainCamera().position();
        // Vertices are relative to the camera, so adding the camera back gives world coordinates:
        // x within 4 ± 0.5, y within 65.4 ± 0.5 from the 0.5 half size, and z at 0.8.
        for (Vector3f vertex : submissions.get(0).vertices().positions()) {
            assertEquals(4, vertex.x + camera.x, 0.5 + 1e-4);
            assertEquals(65.4, vertex.y + camera.y, 0.5 + 1e-4);
            assertEquals(0.8, vertex.z + camera.z, 1e-4);
        }

        // An empty image clears the panel even with sequence 0, below the shown 1, so the texture
        // is released and nothing is drawn.
        receive(display(sam, 0, Color.GREEN, 0));
        assertEquals(0, texturePixel(sam));
        assertEquals(List.of(), CLIENT.renderLevel().submitNodeCollector().submissions());
    }

    @Test
    void remotePanelsTakeOnlyNewerFramesAndExpire() throws Exception {
        UUID sam = UUID.randomUUID();
        // No player is added here, yet a texture is still made; sequence 4 after 5 is ignored, and
        // 6 replaces it.
        receive(display(sam, 5, Color.GREEN, 0.5f));
        receive(display(sam, 4, Color.RED, 0.5f));
        assertEquals(Color.GREEN.getRGB(), texturePixel(sam));
        receive(display(sam, 6, Color.RED, 0.5f));
        assertEquals(Color.RED.getRGB(), texturePixel(sam));

        CLIENT.disconnect();
        assertEquals(0, texturePixel(sam), "released on disconnect");

        connect();
        CLIENT.level.addPlayer(new Player(sam, new Vec3(4, 64, 0), 0, 0));
        // After reconnecting, sequence 1 is accepted again, so last sequences do not survive a
        // disconnect.
        receive(display(sam, 1, Color.GREEN, 0.5f));
        // 5.1 s is just past the 5 s expiry; a panel with no new frame in that time is neither
        // drawn nor kept.
        Thread.sleep(5_100);
        assertEquals(List.of(), CLIENT.renderLevel().submitNodeCollector().submissions());
        assertEquals(0, texturePixel(sam), "released after 5 s without frames");
    }

    @Test
    void modMenuOpensTheSettingsScreenThatSavesOnClose() throws Exception {
        Screen parent = new InventoryScreen();
        CLIENT.setScreenAndShow(parent);
        ModMenuApi modMenu = FabricLoader.getInstance().getEntrypoints("modmenu", ModMenuApi.class).get(0);
        Screen settings = modMenu.getModConfigScreenFactory().create(parent);
        CLIENT.setScreenAndShow(settings);
        // Child 3 is the opacity slider, and dragging to its right end sets 100.
        AbstractSliderButton opacity = (AbstractSliderButton) settings.children().get(3);
        opacity.onDrag(opacity.getX() + opacity.getWidth());
        assertEquals(100, QuitPeekingClient.CONFIG.opacity());

        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        // The drawn texts include the slider label with its new value and the screen title.
        settings.extractRenderState(graphics, 0, 0, 0);
        assertTrue(graphics.texts().contains("Opacidad: 100%"));
        assertTrue(graphics.texts().contains("Quit Peeking"));

        ((Button) settings.children().get(5)).onPress();
        assertEquals(parent, CLIENT.gui.screen());
        String saved = Files.readString(Path.of("target", "test-config", "quit-peeking-client.properties"));
        assertTrue(saved.contains("opacity=100"));
    }

    @Test
    void settingsAreClampedOnLoadAndOnSet() throws Exception {
        Path file = Path.of("target", "test-config", "quit-peeking-client.properties");
        Files.createDirectories(file.getParent());
        // Each key is off in its own way: too low, too high, NaN, text, and too small.
        Files.writeString(file, "opacity=5\ncornerRadius=99\nnormalScale=NaN\nspatial2dScale=x\nspatial3dScale=0.01\n");
        ScreenPanelConfig config = ScreenPanelConfig.load();
        // On load, opacity 5 becomes 30, cornerRadius 99 becomes 40, NaN gives 0.25, x gives 0.65
        // and 0.01 gives 0.15.
        assertEquals(30, config.opacity());
        assertEquals(40, config.cornerRadius());
        assertEquals(0.25, config.normalScale());
        assertEquals(0.65, config.spatial2dScale());
        assertEquals(0.15, config.spatial3dScale());

        // The setters clamp too: 500 gives 100, and positive infinity gives 0.25, as NaN did on
        // load.
        config.setOpacity(500);
        config.setNormalScale(Double.POSITIVE_INFINITY);
        assertEquals(100, config.opacity());
        assertEquals(0.25, config.normalScale());
    }
}
