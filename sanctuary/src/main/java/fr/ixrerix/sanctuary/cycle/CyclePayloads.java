/*
 * Declares the custom payloads used by the cycle and faction feature. Three field-less records are
 * registered for the configuration phase and carry nothing but their type id. Action carries a
 * client request to the server, and Snapshot returns the server's view as one JSON string.
 * CycleService registers each type with its codec and handles incoming Action payloads.
 */
package fr.ixrerix.sanctuary.cycle;

import fr.ixrerix.sanctuary.SanctuaryMod;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class CyclePayloads {
    private CyclePayloads() {}
    public record Capability() implements CustomPacketPayload {
        public static final Type<Capability> TYPE = new Type<>(SanctuaryMod.id("cycle_factions_v1"));
        /**
         * StreamCodec.unit writes no bytes and always decodes to this same instance, so only the
         * payload id is sent.
         */
        public static final StreamCodec<FriendlyByteBuf, Capability> CODEC = StreamCodec.unit(new Capability());
        @Override public Type<Capability> type() { return TYPE; }
    }
    public record FoundingCapability() implements CustomPacketPayload {
        public static final Type<FoundingCapability> TYPE = new Type<>(SanctuaryMod.id("faction_founding_levels_v1"));
        public static final StreamCodec<FriendlyByteBuf, FoundingCapability> CODEC = StreamCodec.unit(new FoundingCapability());
        @Override public Type<FoundingCapability> type() { return TYPE; }
    }
    public record PairFoundingCapability() implements CustomPacketPayload {
        public static final Type<PairFoundingCapability> TYPE = new Type<>(SanctuaryMod.id("faction_founding_pair_v1"));
        public static final StreamCodec<FriendlyByteBuf, PairFoundingCapability> CODEC = StreamCodec.unit(new PairFoundingCapability());
        @Override public Type<PairFoundingCapability> type() { return TYPE; }
    }
    public record Action(String action, String subject, String value, int revision, int progressRevision) implements CustomPacketPayload {
        public static final Type<Action> TYPE = new Type<>(SanctuaryMod.id("cycle_faction_action"));
        /**
         * The field order in the writer must match the reader. The caps of 24, 36 and 32
         * characters apply on both write and read, and 36 is the length of a UUID's canonical
         * text, which the subject may hold.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = CustomPacketPayload.codec((p,b) -> {
            b.writeUtf(p.action,24); b.writeUtf(p.subject,36); b.writeUtf(p.value,32); b.writeVarInt(p.revision); b.writeVarInt(p.progressRevision);},
            b -> new Action(b.readUtf(24), b.readUtf(36), b.readUtf(32), b.readVarInt(), b.readVarInt()));
        @Override public Type<Action> type() { return TYPE; }
    }
    public record Snapshot(String json) implements CustomPacketPayload {
        public static final Type<Snapshot> TYPE = new Type<>(SanctuaryMod.id("cycle_faction_snapshot"));
        /**
         * A snapshot string is capped at 131072 characters, so a view whose JSON is longer fails
         * to encode instead of being truncated.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Snapshot> CODEC = CustomPacketPayload.codec((p,b) -> b.writeUtf(p.json,131072), b -> new Snapshot(b.readUtf(131072)));
        @Override public Type<Snapshot> type() { return TYPE; }
    }
}
