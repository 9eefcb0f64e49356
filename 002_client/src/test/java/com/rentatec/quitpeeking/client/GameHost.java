package com.rentatec.quitpeeking.client;

import com.rentatec.quitpeeking.client.mixin.AbstractContainerScreenAccessor;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The game's part in the tests: starts the mod once from fabric.mod.json, connects it to a server
 * that takes the mod's channels and keeps what the mod sends.
 */
final class GameHost {
    static final Minecraft CLIENT = Minecraft.getInstance();
    /**
     * Copy-on-write, so a stream over it works on a snapshot even if a send is added meanwhile.
     */
    static final List<Sent> SENT = new CopyOnWriteArrayList<>();

    record Sent(String channel, byte[] data) {
    }

    static {
        // Set before the entrypoints run, so the client config is read from and saved to
        // target/test-config.
        FabricLoader.getInstance().setConfigDir(Path.of("target", "test-config"));
        FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)
                .forEach(ClientModInitializer::onInitializeClient);
    }

    private GameHost() {
    }

    /** A new connection and level; the player stands at the origin with no screen open. */
    static void connect() {
        SENT.clear();
        CLIENT.player = new Player(UUID.randomUUID(), new Vec3(0, 64, 0), 0, 0);
        CLIENT.level = new ClientLevel();
        // Camera at 65.62 is the player's 64 plus the 1.62 eye height that panel poses use.
        CLIENT.gameRenderer.mainCamera().setPosition(new Vec3(0, 65.62, 0));
        CLIENT.setScreenAndShow(null);
        // The server takes only the status and frame channels; display messages come the other
        // way.
        CLIENT.connect(new ClientPacketListener(Set.of("quit_peeking:main", "quit_peeking:frame"),
                (channel, data) -> SENT.add(new Sent(channel, data))));
    }

    static List<byte[]> sent(String channel) {
        return SENT.stream().filter(sent -> sent.channel().equals(channel)).map(Sent::data).toList();
    }

    static List<ScreenFramePayload> frames() {
        return sent("quit_peeking:frame").stream()
                .map(data -> ScreenFramePayload.CODEC.decode(new RegistryFriendlyByteBuf(data))).toList();
    }

    /** Runs the client's tasks until the frame encoder has handed one over. */
    static void awaitEncodedFrame() throws InterruptedException {
        // Waits up to 10 s, sleeping 5 ms while runTasks reports that no task ran.
        for (long end = System.nanoTime() + 10_000_000_000L; CLIENT.runTasks() == 0; Thread.sleep(5)) {
            if (System.nanoTime() > end) {
                throw new AssertionError("no frame was encoded");
            }
        }
    }

    static BufferedImage image(byte[] bytes) throws IOException {
        return ImageIO.read(new ByteArrayInputStream(bytes));
    }

    /** A chest screen; the game's mixin would give it the accessor, the host does it here. */
    static final class ChestContainerScreen extends AbstractContainerScreen<Object> implements AbstractContainerScreenAccessor {
        ChestContainerScreen() {
            super(Component.literal("Cofre"));
        }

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
}
