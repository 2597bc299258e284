// Stand-in for Minecraft's CustomPacketPayload: a mod network payload with its type id.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.codec.StreamDecoder;
import net.minecraft.network.codec.StreamMemberEncoder;
import net.minecraft.resources.Identifier;

/**
 * Payloads report their type id; codec adapts an encoder in which the value writes itself.
 */
public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    static <B extends FriendlyByteBuf, T extends CustomPacketPayload> StreamCodec<B, T> codec(StreamMemberEncoder<B, T> encoder, StreamDecoder<B, T> decoder) {
        return StreamCodec.ofMember(encoder, decoder);
    }

    record Type<T extends CustomPacketPayload>(Identifier id) {
    }

    record TypeAndCodec<B, T extends CustomPacketPayload>(Type<T> type, StreamCodec<B, T> codec) {
    }
}
