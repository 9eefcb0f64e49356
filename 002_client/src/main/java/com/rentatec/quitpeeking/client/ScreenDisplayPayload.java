/*
 * Defines the server-to-client display message that carries one player's screen image and panel
 * pose. The fields are written as the player UUID, the sequence, the enabled and firstPerson
 * flags, eleven pose floats, and then the image as a length-prefixed byte array. The decoder reads
 * them back in the same order, so the two halves must change together. The image length is capped
 * at ScreenFramePayload.MAX_IMAGE_BYTES on read.
 */
package com.rentatec.quitpeeking.client;

import com.rentatec.quitpeeking.display.ScreenPanelPose;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ScreenDisplayPayload(UUID playerId, long sequence, byte[] image,
		ScreenPanelPose pose) implements CustomPacketPayload {
	public static final Type<ScreenDisplayPayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath(QuitPeekingClient.MOD_ID, "display"));
	public static final StreamCodec<RegistryFriendlyByteBuf, ScreenDisplayPayload> CODEC = StreamCodec.of(
			(buffer, payload) -> {
				buffer.writeUUID(payload.playerId());
				buffer.writeLong(payload.sequence());
				buffer.writeBoolean(payload.pose().enabled());
				buffer.writeBoolean(payload.pose().firstPerson());
				// The decoder reads exactly eleven floats, so pose().values() has to supply
				// exactly that many.
				for (float value : payload.pose().values()) {
					buffer.writeFloat(value);
				}
				buffer.writeByteArray(payload.image());
			},
			buffer -> {
				UUID playerId = buffer.readUUID();
				long sequence = buffer.readLong();
				boolean enabled = buffer.readBoolean();
				boolean firstPerson = buffer.readBoolean();
				float[] values = new float[11];
				for (int i = 0; i < values.length; i++) {
					values[i] = buffer.readFloat();
				}
				// A longer byte array is rejected by readByteArray's limit. The pose is rebuilt
				// through ScreenPanelPose.from from the two flags and the eleven values.
				return new ScreenDisplayPayload(playerId, sequence, buffer.readByteArray(ScreenFramePayload.MAX_IMAGE_BYTES),
						ScreenPanelPose.from(enabled, firstPerson, values));
			});

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
