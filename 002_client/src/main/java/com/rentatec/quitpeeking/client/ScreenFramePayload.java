/*
 * Carries one encoded frame with its sequence number and panel pose over the quit_peeking:frame
 * channel. The codec writes the sequence, the two pose flags, every float of pose.values() and
 * then the image bytes, and decoding reads them back in the same order. Decoding expects exactly
 * 11 floats and rejects images longer than MAX_IMAGE_BYTES.
 */
package com.rentatec.quitpeeking.client;

import com.rentatec.quitpeeking.display.ScreenPanelPose;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ScreenFramePayload(long sequence, byte[] image, ScreenPanelPose pose)
		implements CustomPacketPayload {
	/**
	 * The sender checks frames against this limit before sending, and readByteArray enforces it
	 * when decoding.
	 */
	public static final int MAX_IMAGE_BYTES = 32_000;
	public static final Type<ScreenFramePayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("quit_peeking", "frame"));
	public static final StreamCodec<RegistryFriendlyByteBuf, ScreenFramePayload> CODEC = StreamCodec.of(
			(buffer, payload) -> {
				buffer.writeLong(payload.sequence());
				buffer.writeBoolean(payload.pose().enabled());
				buffer.writeBoolean(payload.pose().firstPerson());
				for (float value : payload.pose().values()) {
					buffer.writeFloat(value);
				}
				buffer.writeByteArray(payload.image());
			},
			buffer -> {
				long sequence = buffer.readLong();
				boolean enabled = buffer.readBoolean();
				boolean firstPerson = buffer.readBoolean();
				// Must equal the number of floats that values() writes, or the byte array read
				// afterwards would be misaligned.
				float[] values = new float[11];
				for (int i = 0; i < values.length; i++) {
					values[i] = buffer.readFloat();
				}
				return new ScreenFramePayload(sequence,
						buffer.readByteArray(MAX_IMAGE_BYTES), ScreenPanelPose.from(enabled, firstPerson, values));
			});

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
