package net.minecraft.network.codec;

/** Stand-in for the game's stream codec: an encoder and a decoder over a buffer. */
public interface StreamCodec<B, V> {
    V decode(B buffer);

    void encode(B buffer, V value);

    /** Writes a value into a buffer. */
    interface Encoder<B, V> {
        void encode(B buffer, V value);
    }

    /** Reads a value from a buffer. */
    interface Decoder<B, V> {
        V decode(B buffer);
    }

    static <B, V> StreamCodec<B, V> of(Encoder<B, V> encoder, Decoder<B, V> decoder) {
        return new StreamCodec<>() {
            @Override
            public V decode(B buffer) {
                return decoder.decode(buffer);
            }

            @Override
            public void encode(B buffer, V value) {
                encoder.encode(buffer, value);
            }
        };
    }
}
