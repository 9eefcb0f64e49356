/*
 * Defines a custom network payload under the identifier quit_peeking:main that carries a screen
 * number, a cursor position and a pressed flag. Its codec packs these into four bytes.
 */
package com.rentatec.quitpeeking.client;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ScreenStatusPayload(int screen, int cursorX, int cursorY, boolean pressed)
        implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ScreenStatusPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("quit_peeking", "main"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ScreenStatusPayload> CODEC = StreamCodec.of(
            (buffer, payload) -> {
                // Each int is written as its low byte and read back unsigned, so only values from
                // 0 to 255 arrive unchanged; 300 would arrive as 44.
                buffer.writeByte(payload.screen());
                buffer.writeByte(payload.cursorX());
                buffer.writeByte(payload.cursorY());
                buffer.writeBoolean(payload.pressed());
            },
            buffer -> new ScreenStatusPayload(
                    buffer.readUnsignedByte(),
                    buffer.readUnsignedByte(),
                    buffer.readUnsignedByte(),
                    buffer.readBoolean()));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
