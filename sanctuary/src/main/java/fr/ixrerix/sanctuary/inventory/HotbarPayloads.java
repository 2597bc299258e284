/*
 * Custom payloads for hotbar row rotation: a bodiless capability marker, a request to rotate, the
 * selected row, and an acknowledgement. HotbarService registers the marker for configuration, the
 * request as serverbound, and the other two as clientbound play payloads. Each private buffer
 * constructor must read fields in exactly the order its write method writes them.
 */
package fr.ixrerix.sanctuary.inventory;

import fr.ixrerix.sanctuary.SanctuaryMod;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class HotbarPayloads {
    private HotbarPayloads() {
    }

    public record Capability() implements CustomPacketPayload {
        /**
         * StreamCodec.unit writes no bytes and always decodes to this single instance; the id
         * alone carries the meaning.
         */
        public static final Type<Capability> TYPE = new Type<>(SanctuaryMod.id("inventory_controls_v1"));
        public static final StreamCodec<FriendlyByteBuf, Capability> CODEC =
                StreamCodec.unit(new Capability());

        @Override
        public Type<Capability> type() {
            return TYPE;
        }
    }

    /**
     * menu, state and revision must equal the server's current values when handled, and direction
     * must be 1 or -1.
     */
    public record Rotate(
            int sequence,
            int menu,
            int state,
            int revision,
            int direction
    ) implements CustomPacketPayload {
        public static final Type<Rotate> TYPE = new Type<>(SanctuaryMod.id("hotbar_rotate"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Rotate> CODEC =
                CustomPacketPayload.codec(Rotate::write, Rotate::new);

        /**
         * The first four fields are VarInts, while direction is a fixed four-byte int, matching
         * write.
         */
        private Rotate(RegistryFriendlyByteBuf buf) {
            this(
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readInt()
            );
        }

        private void write(RegistryFriendlyByteBuf buf) {
            buf.writeVarInt(this.sequence);
            buf.writeVarInt(this.menu);
            buf.writeVarInt(this.state);
            buf.writeVarInt(this.revision);
            buf.writeInt(this.direction);
        }

        @Override
        public Type<Rotate> type() {
            return TYPE;
        }
    }

    /**
     * row is the selected row index, read on the receiving side as a VarInt.
     */
    public record State(int row) implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(SanctuaryMod.id("hotbar_row"));
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC =
                CustomPacketPayload.codec(State::write, State::new);

        private State(RegistryFriendlyByteBuf buf) {
            this(buf.readVarInt());
        }

        private void write(RegistryFriendlyByteBuf buf) {
            buf.writeVarInt(this.row);
        }

        @Override
        public Type<State> type() {
            return TYPE;
        }
    }

    /**
     * sequence echoes the request being answered, and accepted reports whether the rows were
     * swapped.
     */
    public record Ack(int sequence, boolean accepted) implements CustomPacketPayload {
        public static final Type<Ack> TYPE = new Type<>(SanctuaryMod.id("hotbar_ack"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Ack> CODEC =
                CustomPacketPayload.codec(Ack::write, Ack::new);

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
