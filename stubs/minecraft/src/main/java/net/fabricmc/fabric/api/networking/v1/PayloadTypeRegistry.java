package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Stand-in for Fabric's payload registry: the codec of each channel, one registry a direction. */
public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry SERVERBOUND = new PayloadTypeRegistry();
    private static final PayloadTypeRegistry CLIENTBOUND = new PayloadTypeRegistry();
    private final Map<String, StreamCodec<? super RegistryFriendlyByteBuf, ?>> codecs = new HashMap<>();

    private PayloadTypeRegistry() {
    }

    public static PayloadTypeRegistry serverboundPlay() {
        return SERVERBOUND;
    }

    public static PayloadTypeRegistry clientboundPlay() {
        return CLIENTBOUND;
    }

    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        // A second codec for the same channel replaces the first here, whereas Fabric's registry
        // throws on a duplicate.
        codecs.put(type.id().toString(), codec);
    }

    /** The codec registered for the channel, or null. */
    public StreamCodec<? super RegistryFriendlyByteBuf, ?> codec(String channel) {
        return codecs.get(channel);
    }
}
