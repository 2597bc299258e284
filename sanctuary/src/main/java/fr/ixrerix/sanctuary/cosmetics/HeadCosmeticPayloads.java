/*
 * Declares four custom network payloads, each with its own type id and stream codec. Capability
 * carries no data. Interact carries one int target. Open carries a token, a target UUID, a
 * front/back flag and a sign item stack. Write carries a token and four text lines, so a Write can
 * be matched to an earlier Open by its token. In every codec the encoder writes fields in the same
 * order the decoder reads them, so changing a field means changing both sides together.
 */
package fr.ixrerix.sanctuary.cosmetics;

import fr.ixrerix.sanctuary.SanctuaryMod;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;

public final class HeadCosmeticPayloads {
    private HeadCosmeticPayloads() {}

    public record Capability() implements CustomPacketPayload {
        public static final Type<Capability> TYPE = new Type<>(SanctuaryMod.id("head_cosmetics_v2"));
        /**
         * The unit codec writes no bytes, and decoding returns the same fixed empty instance.
         */
        public static final StreamCodec<FriendlyByteBuf, Capability> CODEC =
                StreamCodec.unit(new Capability());

        @Override
        public Type<Capability> type() {
            return TYPE;
        }
    }

    public record Interact(int target) implements CustomPacketPayload {
        public static final Type<Interact> TYPE = new Type<>(SanctuaryMod.id("head_cosmetic_interact"));
        /**
         * The target is written as a VarInt, so small values take fewer bytes. Negative ints still
         * encode, but they take the full length.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Interact> CODEC = StreamCodec.of(
                (b, p) -> b.writeVarInt(p.target),
                b -> new Interact(b.readVarInt())
        );

        @Override
        public Type<Interact> type() {
            return TYPE;
        }
    }

    public record Open(UUID token, UUID target, boolean front, ItemStack sign)
            implements CustomPacketPayload {
        public static final Type<Open> TYPE = new Type<>(SanctuaryMod.id("head_sign_open"));
        /**
         * The order is token, target, front flag, then the stack. Encoding the stack through
         * ItemStack.STREAM_CODEC needs registry access, which is why this codec uses
         * RegistryFriendlyByteBuf.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Open> CODEC = StreamCodec.of(
                (b, p) -> {
                    b.writeUUID(p.token);
                    b.writeUUID(p.target);
                    b.writeBoolean(p.front);
                    ItemStack.STREAM_CODEC.encode(b, p.sign);
                },
                b -> new Open(
                        b.readUUID(),
                        b.readUUID(),
                        b.readBoolean(),
                        ItemStack.STREAM_CODEC.decode(b)
                )
        );

        @Override
        public Type<Open> type() {
            return TYPE;
        }
    }

    public record Write(UUID token, List<String> lines) implements CustomPacketPayload {
        public static final Type<Write> TYPE = new Type<>(SanctuaryMod.id("head_sign_write"));
        // Always four sign lines, each at most 384 characters.
        public static final StreamCodec<RegistryFriendlyByteBuf, Write> CODEC = StreamCodec.of(
                (b, p) -> {
                    b.writeUUID(p.token);
                    // The encoder reads indexes 0 to 3, so lines must hold at least four entries,
                    // and any entries after the fourth are dropped. writeUtf throws if a line is
                    // longer than 384 characters.
                    for (int i = 0; i < 4; i++) b.writeUtf(p.lines.get(i), 384);
                },
                b -> new Write(
                        b.readUUID(),
                        List.of(
                                b.readUtf(384),
                                b.readUtf(384),
                                b.readUtf(384),
                                b.readUtf(384)
                        )
                )
        );

        @Override
        public Type<Write> type() {
            return TYPE;
        }
    }
}
