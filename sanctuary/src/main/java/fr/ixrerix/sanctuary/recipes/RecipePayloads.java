/*
 * Declares the three custom network payloads of the recipe feature with their type ids and stream
 * codecs. Each codec writes fields in the same order its reader consumes them, and string lengths
 * are capped on both sides.
 */
package fr.ixrerix.sanctuary.recipes;

import fr.ixrerix.sanctuary.SanctuaryMod;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class RecipePayloads {

    private RecipePayloads() {}

    public record Capability() implements CustomPacketPayload {
        public static final Type<Capability> TYPE = new Type<>(SanctuaryMod.id("recipes_v1"));
        /**
         * Carries no data; the unit codec writes nothing and decodes to the instance given here.
         */
        public static final StreamCodec<FriendlyByteBuf, Capability> CODEC = StreamCodec.unit(new Capability());

        public Type<Capability> type() { return TYPE; }
    }

    public record Request(String action) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(SanctuaryMod.id("recipe_request"));
        /**
         * The action is capped at 24 characters, so a longer string fails to encode or decode.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.of(
                (b, p) -> b.writeUtf(p.action, 24),
                b -> new Request(b.readUtf(24)));

        public Type<Request> type() { return TYPE; }
    }

    public record Snapshot(int revision, int part, int total, String json) implements CustomPacketPayload {
        public static final Type<Snapshot> TYPE = new Type<>(SanctuaryMod.id("recipe_snapshot"));
        /**
         * revision, part and total are varints, followed by the JSON text capped at 30000
         * characters. A larger body therefore has to be sent as several parts.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Snapshot> CODEC = StreamCodec.of(
                (b, p) -> {
                    b.writeVarInt(p.revision);
                    b.writeVarInt(p.part);
                    b.writeVarInt(p.total);
                    b.writeUtf(p.json, 30000);
                },
                b -> new Snapshot(b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readUtf(30000)));

        public Type<Snapshot> type() { return TYPE; }
    }
}
