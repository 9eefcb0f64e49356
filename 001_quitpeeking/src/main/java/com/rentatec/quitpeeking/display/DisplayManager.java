/*
 * Relays one player's encoded screen frame over the display channel to other players in the same
 * world who can see them and stand within 12 blocks. lastSequence holds the highest accepted
 * sequence for each source. updateFrame rejects empty, oversized or non-increasing frames, and
 * hide sends a clear message only when an entry existed, removing that entry.
 */
package com.rentatec.quitpeeking.display;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class DisplayManager {
    public static final String DISPLAY_CHANNEL = "quit_peeking:display";
    /** Distancia máxima (al cuadrado) a la que un espectador recibe la pantalla. */
    private static final double VIEW_DISTANCE_SQUARED = 144.0;
    /**
     * Kept equal to the limit in ScreenFrameListener.
     */
    private static final int MAX_IMAGE_BYTES = 32_000;

    private final Plugin plugin;
    /**
     * A source's entry also signals that a panel may have been sent to viewers, which is why hide
     * checks it.
     */
    private final Map<UUID, Long> lastSequence = new HashMap<>();

    public DisplayManager(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns false without sending anything when the frame is rejected, and the caller then skips
     * its rate-limit timestamp. With no entry the baseline is -1, so the first sequence must be 0
     * or more. For example, after sequence 5 is accepted, frames with 5 or 4 are dropped.
     */
    public boolean updateFrame(Player source, long sequence, byte[] image, ScreenPanelPose pose) {
        UUID sourceId = source.getUniqueId();
        if (image.length == 0 || image.length > MAX_IMAGE_BYTES
                || sequence <= lastSequence.getOrDefault(sourceId, -1L)) {
            return false;
        }
        // The sequence is stored before sending, so a repeated sequence is refused even when no
        // viewer was in range.
        lastSequence.put(sourceId, sequence);
        byte[] message = encode(sourceId, sequence, image, pose);

        for (Player viewer : source.getWorld().getPlayers()) {
            // 144 is 12 squared, so viewers more than 12 blocks away are skipped, along with the
            // source itself and anyone for whom the source is hidden.
            if (viewer.getUniqueId().equals(sourceId) || !viewer.canSee(source)
                    || viewer.getLocation().distanceSquared(source.getLocation()) > VIEW_DISTANCE_SQUARED) {
                continue;
            }
            viewer.sendPluginMessage(plugin, DISPLAY_CHANNEL, message);
        }
        return true;
    }

    public void hide(Player source) {
        UUID sourceId = source.getUniqueId();
        // Solo se avisa a los espectadores si antes se envió algún cuadro.
        if (lastSequence.remove(sourceId) == null) {
            return;
        }
        byte[] message = encodeClear(sourceId);
        // Unlike updateFrame, visibility is not checked here, so every viewer in range receives
        // the clear.
        for (Player viewer : source.getWorld().getPlayers()) {
            if (!viewer.getUniqueId().equals(sourceId)
                    && viewer.getLocation().distanceSquared(source.getLocation()) <= VIEW_DISTANCE_SQUARED) {
                viewer.sendPluginMessage(plugin, DISPLAY_CHANNEL, message);
            }
        }
    }

    public void reset(Player source) {
        hide(source);
    }

    /**
     * Every online source is hidden first, then the map is emptied, which also drops entries for
     * players who are offline.
     */
    public void clear() {
        for (Player source : plugin.getServer().getOnlinePlayers()) {
            hide(source);
        }
        lastSequence.clear();
    }

    /**
     * Layout: the 16-byte UUID, the 8-byte sequence, two flag bytes, the pose's 11 floats (44
     * bytes), a VarInt image length, then the image bytes. The constructor argument is only an
     * initial capacity, and the stream grows as needed.
     */
    private byte[] encode(UUID playerId, long sequence, byte[] image, ScreenPanelPose pose) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(69 + image.length);
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeLong(playerId.getMostSignificantBits());
            out.writeLong(playerId.getLeastSignificantBits());
            out.writeLong(sequence);
            out.writeBoolean(pose.enabled());
            out.writeBoolean(pose.firstPerson());
            for (float value : pose.values()) {
                out.writeFloat(value);
            }
            writeVarInt(out, image.length);
            out.write(image);
            return bytes.toByteArray();
        } catch (IOException exception) {
            throw new IllegalStateException("No se pudo preparar el cuadro para los espectadores", exception);
        }
    }

    /**
     * Uses the same layout as a frame: sequence -1, both flags false, eleven zero floats and a
     * one-byte VarInt length of 0 with no image, for 71 bytes in all (16+8+2+44+1).
     */
    private byte[] encodeClear(UUID playerId) {
        ByteBuffer bytes = ByteBuffer.allocate(16 + Long.BYTES + Byte.BYTES * 2 + Float.BYTES * 11 + Byte.BYTES);
        bytes.putLong(playerId.getMostSignificantBits());
        bytes.putLong(playerId.getLeastSignificantBits());
        bytes.putLong(-1L);
        bytes.put((byte) 0);
        bytes.put((byte) 0);
        for (int i = 0; i < 11; i++) {
            bytes.putFloat(0.0f);
        }
        bytes.put((byte) 0);
        return Arrays.copyOf(bytes.array(), bytes.position());
    }

    /**
     * Writes an unsigned base-128 VarInt, low seven bits first, with the high bit set while more
     * bytes follow. For example, 300 is written as 0xAC then 0x02.
     */
    private void writeVarInt(DataOutputStream out, int value) throws IOException {
        while ((value & 0xFFFFFF80) != 0) {
            out.writeByte((value & 0x7F) | 0x80);
            // The unsigned shift makes a negative value end after five bytes instead of looping
            // forever.
            value >>>= 7;
        }
        out.writeByte(value);
    }
}
