/*
 * Runs a scripted session with a server, the plug-in and three players, plus Alex's client with
 * the mod created from its metadata. The client and server are wired so that whatever the client
 * sends goes into the server as Alex, and whatever the server sends Alex goes back into the
 * client. Sam's status and one frame are injected straight into the server. Alex then opens a
 * chest, and the client runs 40 ticks that render and capture frames. After that, console commands
 * run, the chest closes, a settings slider is dragged and saved, and the plug-in is disabled.
 * Every step shares the single client instance, and the per-player handlers print what the server
 * relays.
 */
package com.rentatec.quitpeeking.example;

import com.rentatec.quitpeeking.client.ScreenDisplayPayload;
import com.rentatec.quitpeeking.client.ScreenFrameCapture;
import com.rentatec.quitpeeking.client.ScreenFramePayload;
import com.rentatec.quitpeeking.client.ScreenStatusPayload;
import com.rentatec.quitpeeking.client.mixin.AbstractContainerScreenAccessor;
import com.rentatec.quitpeeking.display.ScreenPanelPose;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.java.JavaPlugin;
import org.joml.Vector3f;

/**
 * Does the hosts' part: a stand-in Paper server with the plug-in and three players, and Alex's
 * stand-in game client with the mod, connected to it. Optional argument: a PNG that Alex's chest
 * screen shows.
 */
public final class QuitPeekingExample {
    /**
     * The client singleton, whose player, level, camera, screen and connection main sets up before
     * the tick loop reads them.
     */
    private static final Minecraft CLIENT = Minecraft.getInstance();
    /**
     * Set on the first tick that drew anything, so the panel corners print only once.
     */
    private static boolean cornersShown;

    private QuitPeekingExample() {
    }

    /** The chest screen on Alex's client; the game's mixin would give it the accessor. */
    static final class ChestContainerScreen extends AbstractContainerScreen<Object> implements AbstractContainerScreenAccessor {
        ChestContainerScreen() {
            super(Component.literal("Cofre"));
        }

        /**
         * Each getter exposes a protected field of AbstractContainerScreen in GUI units, and main
         * reads them only after the screen is shown.
         */
        @Override
        public int qp$getLeftPos() {
            return leftPos;
        }

        @Override
        public int qp$getTopPos() {
            return topPos;
        }

        @Override
        public int qp$getImageWidth() {
            return imageWidth;
        }

        @Override
        public int qp$getImageHeight() {
            return imageHeight;
        }
    }

    public static void main(String[] args) throws Exception {
        // A fresh temporary folder holds the plug-in's data folder and the client's config folder.
        Path work = Files.createTempDirectory("quit-peeking-example");

        Server server = new Server();
        World world = new World(server);
        // Kept as JavaPlugin so that disablePlugin can take it at the end.
        JavaPlugin plugin = server.loadPlugin(work.resolve("plugins").resolve("QuitPeeking"));
        Player alex = new Player(server, "Alex", new Location(world, 0, 64, 0));
        Player sam = new Player(server, "Sam", new Location(world, 4, 64, 0));
        // Lee stands 30 blocks from Alex, against Sam's 4, and the last line of main prints how
        // many messages Lee received.
        Player lee = new Player(server, "Lee", new Location(world, 30, 64, 0));
        for (Player player : List.of(alex, sam, lee)) {
            server.join(player);
        }
        // These handlers ignore the channel and decode every message as a ScreenDisplayPayload.
        sam.setMessageHandler((channel, data) -> printRelayed(sam, data));
        lee.setMessageHandler((channel, data) -> printRelayed(lee, data));

        // Alex's client: the mod from its fabric.mod.json, connected to the server as Alex.
        FabricLoader.getInstance().setConfigDir(work.resolve("config"));
        // Reads every fabric.mod.json on the class path, creates each class listed under the
        // client key, and initialises them in class-path order.
        FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)
                .forEach(ClientModInitializer::onInitializeClient);
        // Alex's client-side player shares his server UUID and position, and Sam is added at the
        // same x of 4 as on the server. The camera height of 65.62 is Alex's feet at 64 plus the
        // 1.62 eye height of a standing player.
        CLIENT.player = new net.minecraft.world.entity.player.Player(alex.getUniqueId(), new Vec3(0, 64, 0), -90, 0);
        CLIENT.level = new ClientLevel();
        CLIENT.level.addPlayer(new net.minecraft.world.entity.player.Player(sam.getUniqueId(), new Vec3(4, 64, 0), 90, 0));
        CLIENT.gameRenderer.mainCamera().setPosition(new Vec3(0, 65.62, 0));
        // The server's incoming channels let the connection answer acceptsChannel. The lambda
        // sends every client message to the server as Alex, first decoding and printing any status
        // on the main channel.
        CLIENT.connect(new ClientPacketListener(server.getMessenger().getIncomingChannels(), (channel, data) -> {
            if (channel.equals("quit_peeking:main")) {
                printStatus("Alex", data);
            }
            server.getMessenger().dispatchIncomingMessage(alex, channel, data);
        }));
        // What the server sends Alex is printed first and only then handed to the client
        // connection, which decodes it for the mod's receivers.
        alex.setMessageHandler((channel, data) -> {
            printRelayed(alex, data);
            CLIENT.getConnection().receive(channel, data);
        });

        // Sam's client reports an open inventory and sends one frame, through the mod's codecs.
        RegistryFriendlyByteBuf status = new RegistryFriendlyByteBuf();
        ScreenStatusPayload.CODEC.encode(status, new ScreenStatusPayload(1, 128, 128, false));
        // The same encoded bytes are printed and then dispatched, so the printout shows exactly
        // what the server gets.
        printStatus("Sam", status.toByteArray());
        server.getMessenger().dispatchIncomingMessage(sam, "quit_peeking:main", status.toByteArray());
        RegistryFriendlyByteBuf frame = new RegistryFriendlyByteBuf();
        // Sam's frame is a 384 by 384 checkerboard PNG, sent straight to the server as Sam's
        // client would send it.
        ScreenFramePayload.CODEC.encode(frame, new ScreenFramePayload(1, png(pattern(384, 384)),
                new ScreenPanelPose(false, false, -0.82f, 1.42f, 0, 0, 0, 1, 0, 1, 0, 0.5f, 0.5f)));
        server.getMessenger().dispatchIncomingMessage(sam, "quit_peeking:frame", frame.toByteArray());

        // Alex opens a chest: the server's event, and the screen on his client.
        server.getPluginManager().callEvent(new InventoryOpenEvent(alex, new Inventory(InventoryType.CHEST)));
        ChestContainerScreen chest = new ChestContainerScreen();
        CLIENT.setScreenAndShow(chest);
        BufferedImage shown = args.length > 0 ? ImageIO.read(Path.of(args[0]).toFile()) : pattern(176, 166);
        // The factor 2 turns GUI units into frame pixels. For example, a left edge of 100 and a
        // width of 176 fill pixels 200 through 551.
        Graphics2D graphics = CLIENT.gameRenderer.mainRenderTarget().pixels().createGraphics();
        graphics.drawImage(shown, chest.qp$getLeftPos() * 2, chest.qp$getTopPos() * 2,
                chest.qp$getImageWidth() * 2, chest.qp$getImageHeight() * 2, null);
        graphics.dispose();

        // Each pass ticks, collects this frame's level submissions and then runs the capture, in
        // the order the game ends a frame. The 50 ms sleep is one game tick, so the 40 passes take
        // about two seconds.
        for (int tick = 0; tick < 40; tick++) {
            CLIENT.tick();
            List<SubmitNodeCollector.Submission> drawn = CLIENT.renderLevel().submitNodeCollector().submissions();
            // What GameRendererMixin does at the end of each frame.
            ScreenFrameCapture.afterRender();
            // The first submission is taken as Sam's panel, since Sam is the only other player
            // whose frame was relayed to Alex.
            if (!drawn.isEmpty() && !cornersShown) {
                cornersShown = true;
                printCorners(drawn.get(0));
            }
            Thread.sleep(50);
        }

        for (String command : List.of("quitpeeking Alex", "quitpeeking Sam")) {
            // Command output accumulates on the console sender and is printed after both commands
            // have run.
            server.dispatchCommand(server.getConsoleSender(), command);
        }
        server.getConsoleSender().getMessages().forEach(line -> System.out.println("[console] " + line));

        System.out.println("Alex closes the chest");
        server.getPluginManager().callEvent(new InventoryCloseEvent(alex));
        CLIENT.setScreenAndShow(null);

        // get(0) throws if no mod lists a modmenu entrypoint.
        ModMenuApi modMenu = FabricLoader.getInstance().getEntrypoints("modmenu", ModMenuApi.class).get(0);
        // The null argument opens the settings screen with no parent screen.
        Screen settings = modMenu.getModConfigScreenFactory().create(null);
        CLIENT.setScreenAndShow(settings);
        // This expects the fourth child of the settings screen to be a slider, and the cast fails
        // otherwise.
        AbstractSliderButton slider = (AbstractSliderButton) settings.children().get(3);
        // The drag lands a quarter of the way along the slider. For example, with an x of 100 and
        // a width of 200, it lands at 150.
        slider.onDrag(slider.getX() + slider.getWidth() * 0.25);
        System.out.println("[settings] dragged: " + slider.getMessage().getString());
        // Closing is what should write the properties file. Files.readString throws if the file is
        // absent.
        settings.onClose();
        Path saved = work.resolve("config").resolve("quit-peeking-client.properties");
        System.out.println("[settings] saved " + saved + ":\n" + Files.readString(saved).strip());

        System.out.println("Disabling the plug-in");
        server.disablePlugin(plugin);
        // The count covers every message sent to Lee over the whole run.
        System.out.println("Lee, 30 blocks away, received " + lee.getReceivedMessages().size() + " messages");
    }

    /**
     * Draws a 16-pixel checkerboard in two greys. Since x and y step by 16, the parity of (x + y)
     * / 16 alternates the colours, so the tile at x 16, y 0 is dark. Tiles past the edge are
     * clipped, so for a height of 166 the last row is 6 pixels tall.
     */
    private static BufferedImage pattern(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        for (int y = 0; y < height; y += 16) {
            for (int x = 0; x < width; x += 16) {
                graphics.setColor((x + y) / 16 % 2 == 0 ? new Color(0xC6C6C6) : new Color(0x8B8B8B));
                graphics.fillRect(x, y, 16, 16);
            }
        }
        graphics.dispose();
        return image;
    }

    private static byte[] png(BufferedImage image) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    private static void printStatus(String from, byte[] data) {
        // The status is decoded with the same codec that encoded it, so the printout matches what
        // the server decodes.
        ScreenStatusPayload status = ScreenStatusPayload.CODEC.decode(new RegistryFriendlyByteBuf(data));
        System.out.println("[status] " + from + " -> server: screen " + status.screen() + ", cursor "
                + status.cursorX() + "," + status.cursorY() + ", pressed " + status.pressed());
    }

    private static void printRelayed(Player viewer, byte[] data) {
        ScreenDisplayPayload display = ScreenDisplayPayload.CODEC.decode(new RegistryFriendlyByteBuf(data));
        // The sender is found among the online players by UUID, and orElseThrow fails if that
        // player is no longer online.
        String from = viewer.getServer().getOnlinePlayers().stream()
                .filter(player -> player.getUniqueId().equals(display.playerId())).findFirst().orElseThrow().getName();
        // An empty image marks a clear of the sender's panel, so the method returns before reading
        // the pose.
        if (display.image().length == 0) {
            System.out.println("[server] clear of " + from + "'s panel -> " + viewer.getName());
            return;
        }
        System.out.println("[server] frame " + display.sequence() + " of " + from + " -> " + viewer.getName() + ": "
                + display.image().length + " image bytes, pose " + Arrays.toString(display.pose().values())
                + (display.pose().enabled() ? " (SpatialGUI)" : " (flat)"));
    }

    /** The panel's unit square through the pose it was drawn with, back in world space. */
    private static void printCorners(SubmitNodeCollector.Submission panel) {
        // The pose maps into camera-relative space, so adding the camera position gives world
        // coordinates.
        Vec3 camera = CLIENT.gameRenderer.mainCamera().position();
        System.out.println("[render] Alex's client drew Sam's panel; corners in the world:");
        // The loop walks the unit square around its edge, starting at (-0.5, 0.5).
        for (float[] corner : new float[][] {{-0.5f, 0.5f}, {0.5f, 0.5f}, {0.5f, -0.5f}, {-0.5f, -0.5f}}) {
            Vector3f point = panel.pose().transformPosition(new Vector3f(corner[0], corner[1], 0));
            // Locale.ROOT keeps the decimal point a dot whatever the default locale is.
            System.out.println(String.format(Locale.ROOT, "    (%.3f, %.3f, %.3f)",
                    point.x + camera.x, point.y + camera.y, point.z + camera.z));
        }
    }
}
