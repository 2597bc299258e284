/*
 * Defines the two payloads for asking the server about one star and receiving its description.
 * Both codecs write a star reference as a long seed followed by one index byte, through the shared
 * helper pair. Every reply field is read in the same order it is written. The compact constructors
 * run on both building and decoding, so an out-of-range value fails on either side.
 */
package fr.ixrerix.sanctuary.stars;

import fr.ixrerix.sanctuary.SanctuaryMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class StarInspectionPayloads {
    /**
     * The index goes out as one byte and comes back through readUnsignedByte, so it only
     * round-trips for values 0 to 255.
     */
    private static void ref(RegistryFriendlyByteBuf b, ConstellationLedger.Ref r) {
        b.writeLong(r.seed());
        b.writeByte(r.index());
    }

    private static ConstellationLedger.Ref ref(RegistryFriendlyByteBuf b) {
        return new ConstellationLedger.Ref(b.readLong(), b.readUnsignedByte());
    }

    public record Query(ConstellationLedger.Ref star, int page) implements CustomPacketPayload {
        public static final Type<Query> TYPE = new Type<>(SanctuaryMod.id("star_inspect_v1"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Query> CODEC = StreamCodec.of(
                (b, p) -> {
                    ref(b, p.star);
                    b.writeVarInt(p.page);
                },
                b -> new Query(ref(b), b.readVarInt()));

        /**
         * This bounds page to 0 through 4095. Because decoding goes through this constructor, a
         * malformed query fails while it is being read.
         */
        public Query {
            if (page < 0 || page >= 4096) throw new IllegalArgumentException("Inspection page");
        }

        @Override
        public Type<Query> type() {
            return TYPE;
        }
    }

    /**
     * When found is false, the star is unknown: the text fields are empty, total is 0, and mother
     * is the star itself.
     */
    public record Reply(
            ConstellationLedger.Ref star,
            boolean found,
            Component name,
            Component origin,
            String at,
            int revision,
            int page,
            int total,
            ConstellationLedger.Ref mother,
            Component constellation,
            String author) implements CustomPacketPayload {
        public static final Type<Reply> TYPE = new Type<>(SanctuaryMod.id("star_description_v1"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Reply> CODEC = StreamCodec.of(
                (b, p) -> {
                    ref(b, p.star);
                    b.writeBoolean(p.found);
                    ComponentSerialization.STREAM_CODEC.encode(b, p.name);
                    ComponentSerialization.STREAM_CODEC.encode(b, p.origin);
                    // The same length caps, 40 for at and 128 for author, are used when reading,
                    // and the constructor checks them too.
                    b.writeUtf(p.at, 40);
                    b.writeVarInt(p.revision);
                    b.writeVarInt(p.page);
                    b.writeVarInt(p.total);
                    ref(b, p.mother);
                    ComponentSerialization.STREAM_CODEC.encode(b, p.constellation);
                    b.writeUtf(p.author, 128);
                },
                b -> new Reply(
                        ref(b),
                        b.readBoolean(),
                        ComponentSerialization.STREAM_CODEC.decode(b),
                        ComponentSerialization.STREAM_CODEC.decode(b),
                        b.readUtf(40),
                        b.readVarInt(),
                        b.readVarInt(),
                        b.readVarInt(),
                        ref(b),
                        ComponentSerialization.STREAM_CODEC.decode(b),
                        b.readUtf(128)));

        /**
         * page >= max(1, total) means page 0 is the only valid page when total is 0. With total 3,
         * pages 0 to 2 pass and page 3 throws.
         */
        public Reply {
            if (revision < 0
                    || page < 0
                    || total < 0
                    || total > 4096
                    || page >= Math.max(1, total)
                    || at.length() > 40
                    || author.length() > 128) {
                throw new IllegalArgumentException("Inspection bounds");
            }
        }

        @Override
        public Type<Reply> type() {
            return TYPE;
        }
    }
}
