/*
 * Loads the QuitPeeking plug-in into a fresh server for each test, with Alex, Sam and Lee joined
 * in one world. It then drives the plug-in through plugin messages, inventory events, joins, quits
 * and console commands. Helpers build the frame bytes a client sends and read back what the
 * plug-in relays to each player. Alex is the sender, Sam at five blocks the viewer in range and
 * Lee at thirty the one out of range. The index of a received message matters, because a relayed
 * frame comes first and any clear follows it.
 */
package com.rentatec.quitpeeking;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.imageio.ImageIO;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;

/** The plug-in as the stand-in server loads it from plugin.yml. */
class QuitPeekingPluginTest {
    /**
     * Status reports arrive on MAIN and client frames on FRAME; the plug-in relays frames and
     * clears to viewers on DISPLAY.
     */
    static final String MAIN = "quit_peeking:main";
    static final String FRAME = "quit_peeking:frame";
    static final String DISPLAY = "quit_peeking:display";
    /**
     * Eleven floats sent as the pose; the 0.8 in the third slot is checked at byte 34 of the
     * relayed message, and tests clone the array to spoil one entry.
     */
    static final float[] POSE = {0f, 1.4f, 0.8f, 1f, 0f, 0f, 0f, 1f, 0f, 0.5f, 0.5f};

    Server server;
    World world;
    Path dataFolder;
    QuitPeeking plugin;
    Player alex;
    Player sam;
    Player lee;

    @BeforeEach
    void start(TestInfo info) throws Exception {
        server = new Server();
        world = new World(server);
        // Each test method gets its own data folder, and deleting config.yml first means the
        // start-up test sees a file the plug-in wrote itself.
        dataFolder = Path.of("target", "plugin-data", info.getTestMethod().orElseThrow().getName());
        Files.deleteIfExists(dataFolder.resolve("config.yml"));
        plugin = (QuitPeeking) server.loadPlugin(dataFolder);
        // Positions along x are 0, 5 and 30, so of the three only Sam is near enough to receive
        // Alex's frames.
        alex = join("Alex", world, 0);
        sam = join("Sam", world, 5);
        lee = join("Lee", world, 30);
    }

    Player join(String name, World in, double x) {
        Player player = new Player(server, name, new Location(in, x, 64, 0));
        server.join(player);
        return player;
    }

    static byte[] png(int size) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }

    /** Client layout: sequence, two flags, 11 floats, varint length, image. */
    static byte[] frame(long sequence, byte[] image, float... pose) {
        // 57 bytes cover the 8-byte sequence, two flag bytes, 44 bytes of floats and up to three
        // varint bytes, enough for images below 2^21 bytes; copyOf then trims the unused tail.
        ByteBuffer buffer = ByteBuffer.allocate(57 + image.length).putLong(sequence).put((byte) 0).put((byte) 0);
        for (float value : pose) {
            buffer.putFloat(value);
        }
        // Varint with seven bits per byte, low bits first, and the high bit set while more bytes
        // follow; a length of 1,000 gives 0xE8 and then 0x07.
        for (int length = image.length; ; length >>>= 7) {
            if ((length & ~0x7F) == 0) {
                buffer.put((byte) length);
                break;
            }
            buffer.put((byte) (length & 0x7F | 0x80));
        }
        return Arrays.copyOf(buffer.put(image).array(), buffer.position());
    }

    void send(Player player, String channel, byte[] message) {
        server.getMessenger().dispatchIncomingMessage(player, channel, message);
    }

    void open(Player player, InventoryType type) {
        server.getPluginManager().callEvent(new InventoryOpenEvent(player, new Inventory(type)));
    }

    /** Opens a chest for Alex and relays one frame from him. */
    byte[] relayFrame(long sequence) throws IOException {
        // The open chest is needed because frames sent while no screen is open are refused.
        open(alex, InventoryType.CHEST);
        byte[] image = png(384);
        send(alex, FRAME, frame(sequence, image, POSE));
        return image;
    }

    static List<Player.Message> received(Player player) {
        return player.getReceivedMessages();
    }

    Optional<PlayerActivity> activity(Player player) {
        return plugin.getPlayerStateManager().get(player.getUniqueId());
    }

    /**
     * A clear is 71 bytes: 16 bytes of sender id, sequence -1 at offset 16, flags and pose up to
     * offset 70, and a zero varint there for an empty image.
     */
    static boolean isClear(Player.Message message) {
        ByteBuffer buffer = ByteBuffer.wrap(message.data());
        return message.data().length == 71 && buffer.getLong(16) == -1L && message.data()[70] == 0;
    }

    @Test
    void startsFromPluginYmlAndClearsPanelsOnDisable() throws IOException {
        // Start-up writes the default config, listens on exactly the two incoming channels, and
        // registers DISPLAY and the command.
        assertTrue(Files.exists(dataFolder.resolve("config.yml")));
        assertEquals(Set.of(MAIN, FRAME), server.getMessenger().getIncomingChannels());
        assertTrue(server.getMessenger().isOutgoingChannelRegistered(plugin, DISPLAY));
        assertNotNull(plugin.getCommand("quitpeeking"));

        relayFrame(1);
        // Disabling after a relayed frame sends Sam a clear as his second message, removes the
        // listeners and forgets Alex's activity.
        server.disablePlugin(plugin);
        assertTrue(isClear(received(sam).get(1)));
        assertEquals(Set.of(), server.getMessenger().getIncomingChannels());
        assertEquals(Optional.empty(), activity(alex));
    }

    @Test
    void inventoryOpenAndCloseAreTracked() throws IOException {
        open(alex, InventoryType.WORKBENCH);
        assertEquals(ScreenKind.CRAFTING, activity(alex).orElseThrow().screen());
        open(alex, InventoryType.PLAYER);
        assertEquals(PlayerState.USING_GUI, activity(alex).orElseThrow().state());
        assertEquals(ScreenKind.INVENTORY, activity(alex).orElseThrow().screen());

        // A cancelled open leaves the tracked screen as it was.
        InventoryOpenEvent cancelled = new InventoryOpenEvent(alex, new Inventory(InventoryType.CHEST));
        cancelled.setCancelled(true);
        server.getPluginManager().callEvent(cancelled);
        assertEquals(ScreenKind.INVENTORY, activity(alex).orElseThrow().screen());

        server.getPluginManager().callEvent(new InventoryCloseEvent(alex));
        assertEquals(ScreenKind.NONE, activity(alex).orElseThrow().screen());
        // No frame was relayed, so closing sends no clear and Sam receives nothing.
        assertEquals(List.of(), received(sam));
    }

    @Test
    void clearIsSentOnCloseOnlyAfterAFrameWasRelayed() throws IOException {
        relayFrame(1);
        server.getPluginManager().callEvent(new InventoryCloseEvent(alex));
        assertEquals(2, received(sam).size());
        assertTrue(isClear(received(sam).get(1)));
        // The first 16 bytes, Alex's id, match in the frame and in the clear, so a viewer can tie
        // the clear to that panel.
        assertArrayEquals(Arrays.copyOf(received(sam).get(0).data(), 16), Arrays.copyOf(received(sam).get(1).data(), 16));

        // A second close finds no relayed frame left and sends nothing more.
        server.getPluginManager().callEvent(new InventoryCloseEvent(alex));
        assertEquals(2, received(sam).size());
    }

    @Test
    void statusReportsSetActivityAndUnknownOrdinalsAreDropped() throws IOException {
        // Byte 0 picks the state by ordinal, here 6 for TYPING, and the last byte set to 1 turns
        // on mouseInput.
        send(alex, MAIN, new byte[] {6, 10, 20, 1});
        PlayerActivity chat = activity(alex).orElseThrow();
        assertEquals(PlayerState.TYPING, chat.state());
        assertTrue(chat.mouseInput());

        // Ordinal 8 is unknown and the 3-byte report is too short, so both leave the stored
        // activity unchanged.
        send(alex, MAIN, new byte[] {8, 0, 0, 0});
        send(alex, MAIN, new byte[] {1, 0, 0});
        assertEquals(chat, activity(alex).orElseThrow());

        relayFrame(1);
        // Going back to NORMAL after a relayed frame also sends Sam the clear.
        send(alex, MAIN, new byte[] {0, 0, 0, 0});
        assertEquals(PlayerState.NORMAL, activity(alex).orElseThrow().state());
        assertTrue(isClear(received(sam).get(1)));
    }

    @Test
    void framesAreRelayedToNearbyViewers() throws IOException {
        // Sam gets one DISPLAY message with Alex's id in the first eight bytes, sequence 7 at
        // offset 16, the third pose float at 34 and the image bytes unchanged at the end; Lee and
        // Alex get none.
        byte[] image = relayFrame(7);
        assertEquals(1, received(sam).size());
        Player.Message message = received(sam).get(0);
        assertEquals(DISPLAY, message.channel());
        ByteBuffer relayed = ByteBuffer.wrap(message.data());
        assertEquals(alex.getUniqueId().getMostSignificantBits(), relayed.getLong(0));
        assertEquals(7L, relayed.getLong(16));
        assertEquals(0.8f, relayed.getFloat(34));
        assertArrayEquals(image, Arrays.copyOfRange(message.data(), message.data().length - image.length, message.data().length));
        assertEquals(List.of(), received(lee));
        assertEquals(List.of(), received(alex));
    }

    @Test
    void relayOnlyReachesSameWorldWithinTwelveBlocksWhoCanSee() throws IOException {
        // Edge at exactly 12 blocks still receives, so the range includes 12; Other is close but
        // in another world, and Blind has Alex hidden.
        Player edge = join("Edge", world, 12);
        Player other = join("Other", new World(server), 1);
        Player blind = join("Blind", world, 2);
        blind.hidePlayer(plugin, alex);
        relayFrame(1);
        assertEquals(1, received(edge).size());
        assertEquals(List.of(), received(other));
        assertEquals(List.of(), received(blind));
    }

    @Test
    void badFramesAreRefused() throws Exception {
        byte[] image = png(384);
        send(alex, FRAME, frame(1, image, POSE));
        // Without an open screen the frame is refused even though it is well formed.
        assertEquals(List.of(), received(sam), "no open screen");

        open(alex, InventoryType.CHEST);
        // Five refusals follow: cut to 55 bytes, a 100-pixel image instead of 384, first pose
        // float 17, NaN in the tenth float, and three bytes that are no image.
        send(alex, FRAME, Arrays.copyOf(frame(1, image, POSE), 55));
        send(alex, FRAME, frame(1, png(100), POSE));
        float[] far = POSE.clone();
        far[0] = 17f;
        send(alex, FRAME, frame(1, image, far));
        float[] notANumber = POSE.clone();
        notANumber[9] = Float.NaN;
        send(alex, FRAME, frame(1, image, notANumber));
        send(alex, FRAME, frame(1, new byte[] {1, 2, 3}, POSE));
        assertEquals(List.of(), received(sam), "short, wrong size, bad pose or unreadable");

        // Frame 6 right after frame 5 is refused by the rate limit; since 6 is accepted later, the
        // refused frame did not raise the last sequence.
        send(alex, FRAME, frame(5, image, POSE));
        send(alex, FRAME, frame(6, image, POSE));
        assertEquals(1, received(sam).size(), "too soon after the last");
        Thread.sleep(100);
        // After 100 ms the rate limit allows a frame, but sequence 5 is not above the last
        // accepted 5.
        send(alex, FRAME, frame(5, image, POSE));
        assertEquals(1, received(sam).size(), "sequence not above the last");
        send(alex, FRAME, frame(6, image, POSE));
        assertEquals(2, received(sam).size());
    }

    @Test
    void joinAndQuitResetPlayerState() throws IOException {
        relayFrame(1);
        // Quitting forgets Alex's activity and clears his panel for Sam.
        server.quit(alex);
        assertEquals(Optional.empty(), activity(alex));
        assertTrue(isClear(received(sam).get(1)));

        server.join(alex);
        // Frame 2 comes straight after frame 1 yet is relayed, so the reconnect reset the rate
        // limit.
        relayFrame(2);
        assertEquals(3, received(sam).size(), "rate limit restarts after a reconnect");
    }

    @Test
    void commandReportsActivityAndCompletesNames() {
        // With no argument onCommand returns false, and the usage line goes to the console.
        server.dispatchCommand(server.getConsoleSender(), "quitpeeking");
        server.dispatchCommand(server.getConsoleSender(), "quitpeeking Alex");
        send(alex, MAIN, new byte[] {3, 0, 0, 1});
        // After a status with ordinal 3, the lower-case name still finds Alex.
        server.dispatchCommand(server.getConsoleSender(), "quitpeeking alex");
        server.dispatchCommand(server.getConsoleSender(), "quitpeeking Nadie");
        assertEquals(List.of(
                "/quitpeeking <jugador>",
                "Alex todavía no ha enviado ningún estado.",
                "Alex: USING_GUI (pantalla: CONTAINER, escribiendo: no, ratón pulsado: sí)",
                "El jugador Nadie no está conectado."), server.getConsoleSender().getMessages());

        // Completion matches the prefix regardless of case, and an empty prefix gives every online
        // name in join order.
        assertEquals(List.of("Alex"), plugin.getCommand("quitpeeking").tabComplete(sam, "quitpeeking", new String[] {"a"}));
        assertEquals(List.of("Alex", "Sam", "Lee"), plugin.getCommand("quitpeeking").tabComplete(sam, "quitpeeking", new String[] {""}));
    }
}
