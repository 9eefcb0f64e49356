/*
 * Receives screen frames from a player's client on the frame channel and forwards them to
 * DisplayManager while PlayerStateManager shows a screen other than NONE. A frame holds an 8-byte
 * sequence, two flag bytes, 11 pose floats, a VarInt image length and the image, which must decode
 * to 384 by 384. Frames that arrive less than 90 ms after the last accepted one from the same
 * player are dropped. lastFrameAt is updated only after DisplayManager accepts a frame.
 */
package com.rentatec.quitpeeking.listener;

import com.rentatec.quitpeeking.PlayerStateManager;
import com.rentatec.quitpeeking.ScreenKind;
import com.rentatec.quitpeeking.display.DisplayManager;
import com.rentatec.quitpeeking.display.ScreenPanelPose;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.PluginMessageListener;

public final class ScreenFrameListener implements PluginMessageListener {
    public static final String CHANNEL = "quit_peeking:frame";

    private static final int MAX_MESSAGE_BYTES = 32767;
    /**
     * This matches DisplayManager's cap; a frame allowed here but over that cap would be rejected
     * there.
     */
    private static final int MAX_IMAGE_BYTES = 32_000;
    /**
     * 90 ms between accepted frames allows at most about 11 frames per second per player.
     */
    private static final long MIN_FRAME_INTERVAL_NANOS = 90_000_000L;

    private final PlayerStateManager states;
    private final DisplayManager displays;
    private final Plugin plugin;
    /**
     * Holds the nanoTime of each player's last accepted frame. With no entry, the next accepted
     * frame is logged as the first.
     */
    private final Map<UUID, Long> lastFrameAt = new HashMap<>();

    public ScreenFrameListener(PlayerStateManager states, DisplayManager displays, Plugin plugin) {
        this.states = states;
        this.displays = displays;
        this.plugin = plugin;
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        // 56 bytes is the smallest possible frame: the 54-byte header (8+2+44) plus one VarInt
        // byte and one image byte. Players with no recorded activity count as NONE and are
        // ignored.
        if (!CHANNEL.equals(channel) || message.length < 56 || message.length > MAX_MESSAGE_BYTES
                || states.get(player).screen() == ScreenKind.NONE) {
            return;
        }
        long now = System.nanoTime();
        UUID id = player.getUniqueId();
        long previousAt = lastFrameAt.getOrDefault(id, 0L);
        if (now - previousAt < MIN_FRAME_INTERVAL_NANOS) {
            return;
        }
        // The sequence is the first 8 bytes, read big-endian.
        long sequence = ByteBuffer.wrap(message, 0, 8).getLong();
        ScreenPanelPose pose = readPose(message);
        // valid() rejects non-finite values, positions beyond 16 blocks and half sizes outside
        // (0.02, 8], except for a disabled pose with no size.
        if (pose == null || !pose.valid()) {
            return;
        }
        ImagePayload payload = imagePayload(message);
        if (payload == null) {
            return;
        }
        // Decoding only checks that the bytes form a readable 384 by 384 image. Viewers receive
        // the raw bytes copied out of the message, not the decoded pixels.
        BufferedImage image = decode(message, payload.offset(), payload.length());
        if (image == null || !displays.updateFrame(player, sequence,
                Arrays.copyOfRange(message, payload.offset(), payload.offset() + payload.length()), pose)) {
            return;
        }
        // Set only after acceptance, so a rejected frame does not start a new 90 ms window.
        lastFrameAt.put(id, now);
        // This logs once per session, because reset removes the entry on join and on quit.
        if (previousAt == 0L) {
            plugin.getLogger().info("Recibiendo la interfaz de " + player.getName() + ".");
        }
    }

    public void reset(Player player) {
        lastFrameAt.remove(player.getUniqueId());
    }

    /**
     * Reads a VarInt of up to five bytes starting at offset 54. The length must be positive, at
     * most 32000, and exactly equal to the bytes left. For example, bytes 0xAC 0x02 give length
     * 300 at offset 56, so the message must be 356 bytes long.
     */
    private ImagePayload imagePayload(byte[] message) {
        int cursor = 54;
        int length = 0;
        for (int shift = 0; cursor < message.length && shift < 35; shift += 7) {
            int value = Byte.toUnsignedInt(message[cursor++]);
            length |= (value & 0x7F) << shift;
            if ((value & 0x80) == 0) {
                return length <= 0 || length > MAX_IMAGE_BYTES || message.length - cursor != length
                        ? null : new ImagePayload(cursor, length);
            }
        }
        // Reached when the message ends inside the VarInt or the VarInt runs past five bytes.
        return null;
    }

    private record ImagePayload(int offset, int length) {}

    /**
     * The flags are at bytes 8 and 9, followed by eleven big-endian floats in ScreenPanelPose
     * order through byte 53. The 56-byte minimum keeps these reads in bounds.
     */
    private ScreenPanelPose readPose(byte[] message) {
        ByteBuffer buffer = ByteBuffer.wrap(message);
        buffer.position(8);
        boolean enabled = buffer.get() != 0;
        boolean firstPerson = buffer.get() != 0;
        float[] values = new float[11];
        for (int i = 0; i < values.length; i++) values[i] = buffer.getFloat();
        return ScreenPanelPose.from(enabled, firstPerson, values);
    }

    private BufferedImage decode(byte[] data, int offset, int length) {
        // Returns null whenever ImageIO finds no reader, the header size is not 384 by 384 or
        // parsing fails. The size is checked before any pixels are decoded.
        try (ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(data, offset, length))) {
            if (input == null) {
                return null;
            }

            Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext()) {
                return null;
            }

            ImageReader reader = readers.next();
            try {
                reader.setInput(input, true, true);
                if (reader.getWidth(0) != 384 || reader.getHeight(0) != 384) {
                    return null;
                }

                return reader.read(0);
            } finally {
                // The reader is disposed on every path, including the early size rejection.
                reader.dispose();
            }
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

}
