package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Stand-in for Fabric's client networking: sends payloads through the registered codec on the
 * connection, and hands decoded payloads from the server to their receivers.
 */
public final class ClientPlayNetworking {
    private static final Map<String, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    private ClientPlayNetworking() {
    }

    /** Handles a payload from the server. */
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** What a receiver is given beside the payload. */
    public interface Context {
        Minecraft client();
    }

    public static <T extends CustomPacketPayload> void registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        // Here a later handler replaces an earlier one; Fabric refuses the duplicate.
        RECEIVERS.put(type.id().toString(), handler);
    }

    /** True when connected, the payload has a codec and the server takes its channel. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        String channel = type.id().toString();
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        return connection != null && PayloadTypeRegistry.serverboundPlay().codec(channel) != null
                && connection.acceptsChannel(channel);
    }

    @SuppressWarnings("unchecked")
    public static void send(CustomPacketPayload payload) {
        String channel = payload.type().id().toString();
        StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec =
                (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) PayloadTypeRegistry.serverboundPlay().codec(channel);
        if (codec == null) {
            throw new IllegalArgumentException("No codec registered for " + channel);
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        codec.encode(buffer, payload);
        Minecraft.getInstance().getConnection().send(channel, buffer.toByteArray());
    }

    /** Called by the connection with a server message: decoded, then handed to its receiver. */
    @SuppressWarnings("unchecked")
    public static void receive(String channel, byte[] data) {
        StreamCodec<? super RegistryFriendlyByteBuf, ?> codec = PayloadTypeRegistry.clientboundPlay().codec(channel);
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(channel);
        if (codec != null && handler != null) {
            CustomPacketPayload payload = (CustomPacketPayload) codec.decode(new RegistryFriendlyByteBuf(data));
            // Runs the handler on the calling thread; Fabric uses the client thread.
            handler.receive(payload, Minecraft::getInstance);
        }
    }
}
