package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

/** Stand-in for a custom packet's payload: its type names its channel. */
public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    /** A payload type: the channel identifier. */
    record Type<T extends CustomPacketPayload>(Identifier id) {
    }
}
