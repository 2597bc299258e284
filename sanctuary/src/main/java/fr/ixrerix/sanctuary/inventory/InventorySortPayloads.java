/*
 * Payloads for an inventory sort request: a bodiless capability marker, a request naming a zone,
 * and an acknowledgement holding a sequence number and an accepted flag. The request carries a
 * sequence number, menu id, state id and revision, like the hotbar rotate request. Unlike that
 * request, all five of its fields, the zone included, are written as VarInts. Each private buffer
 * constructor mirrors its write method field for field.
 */
package fr.ixrerix.sanctuary.inventory;

import fr.ixrerix.sanctuary.SanctuaryMod;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class InventorySortPayloads {
    public static final int STORAGE = 0;
    public static final int HOTBAR = 1;

    private InventorySortPayloads() {
    }

    public record Capability() implements CustomPacketPayload {
        /**
         * The id is what both sides match on, so renaming it changes the channel.
         */
        public static final Type<Capability> TYPE =
                new Type<>(SanctuaryMod.id("inventory_sorting_v1"));
        /**
         * StreamCodec.unit writes no bytes and decodes to this same instance.
         */
        public static final StreamCodec<FriendlyByteBuf, Capability> CODEC =
                StreamCodec.unit(new Capability());

        @Override
        public Type<Capability> type() {
            return TYPE;
        }
    }

    public record Sort(
            int sequence,
            int menu,
            int state,
            int revision,
            int zone
    ) implements CustomPacketPayload {
        public static final Type<Sort> TYPE =
                new Type<>(SanctuaryMod.id("inventory_sort"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Sort> CODEC =
                CustomPacketPayload.codec(Sort::write, Sort::new);

        /**
         * Reads the five VarInts in the order write emits them; changing only one side would
         * misread every later field.
         */
        private Sort(RegistryFriendlyByteBuf buf) {
            this(
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt()
            );
        }

        private void write(RegistryFriendlyByteBuf buf) {
            buf.writeVarInt(this.sequence);
            buf.writeVarInt(this.menu);
            buf.writeVarInt(this.state);
            buf.writeVarInt(this.revision);
            buf.writeVarInt(this.zone);
        }

        @Override
        public Type<Sort> type() {
            return TYPE;
        }
    }

    public record Ack(int sequence, boolean accepted)
            implements CustomPacketPayload {
        public static final Type<Ack> TYPE =
                new Type<>(SanctuaryMod.id("inventory_sort_ack"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Ack> CODEC =
                CustomPacketPayload.codec(Ack::write, Ack::new);

        /**
         * Reads a VarInt sequence, then a one-byte boolean, as write sends them.
         */
        private Ack(RegistryFriendlyByteBuf buf) {
            this(buf.readVarInt(), buf.readBoolean());
        }

        private void write(RegistryFriendlyByteBuf buf) {
            buf.writeVarInt(this.sequence);
            buf.writeBoolean(this.accepted);
        }

        @Override
        public Type<Ack> type() {
            return TYPE;
        }
    }
}
