/*
 * Defines the custom network payloads that the companion feature exchanges, each as a record with
 * its own channel Type and StreamCodec. Two payloads carry no data and act as bare signals. The
 * others write their fields in a fixed order, which the decoder must read back in exactly the same
 * order, with an explicit maximum length on every string.
 */
package fr.ixrerix.sanctuary.companion;

import fr.ixrerix.sanctuary.SanctuaryMod;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class CompanionPayloads {
    private CompanionPayloads() {}
    /**
     * A unit codec writes no bytes, so the arrival of this payload on its channel is the whole
     * message; CapabilityV2 works the same way on its own channel.
     */
    public record Capability() implements CustomPacketPayload { public static final Type<Capability> TYPE = new Type<>(SanctuaryMod.id("companion_powers_v1")); public static final StreamCodec<FriendlyByteBuf, Capability> CODEC = StreamCodec.unit(new Capability()); @Override public Type<Capability> type() { return TYPE; } }
    public record CapabilityV2() implements CustomPacketPayload { public static final Type<CapabilityV2> TYPE = new Type<>(SanctuaryMod.id("companion_powers_v2")); public static final StreamCodec<FriendlyByteBuf, CapabilityV2> CODEC = StreamCodec.unit(new CapabilityV2()); @Override public Type<CapabilityV2> type() { return TYPE; } }
    /**
     * Action names are capped at 24 characters on both write and read, and a longer string makes
     * encoding or decoding fail rather than being cut short.
     */
    public record Request(String action, int selection) implements CustomPacketPayload { public static final Type<Request> TYPE = new Type<>(SanctuaryMod.id("companion_action")); public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = CustomPacketPayload.codec((p,b) -> { b.writeUtf(p.action, 24); b.writeVarInt(p.selection); }, b -> new Request(b.readUtf(24), b.readVarInt())); @Override public Type<Request> type() { return TYPE; } }
    public record Menu(String json) implements CustomPacketPayload { public static final Type<Menu> TYPE = new Type<>(SanctuaryMod.id("companion_menu")); public static final StreamCodec<RegistryFriendlyByteBuf, Menu> CODEC = CustomPacketPayload.codec((p,b) -> b.writeUtf(p.json, 32_768), b -> new Menu(b.readUtf(32_768))); @Override public Type<Menu> type() { return TYPE; } }
    /**
     * The decoder reads the seven fields in declaration order, matching the writer, and any
     * reordering on one side corrupts every field after it; the record text allows up to 131,072
     * characters.
     */
    public record Snapshot(String species, String record, String config, long remainingMillis, int equipTicks, String message, String study) implements CustomPacketPayload { public static final Type<Snapshot> TYPE = new Type<>(SanctuaryMod.id("companion_snapshot")); public static final StreamCodec<RegistryFriendlyByteBuf, Snapshot> CODEC = CustomPacketPayload.codec((p,b) -> { b.writeUtf(p.species, 64); b.writeUtf(p.record, 131_072); b.writeUtf(p.config, 32_768); b.writeLong(p.remainingMillis); b.writeVarInt(p.equipTicks); b.writeUtf(p.message, 128); b.writeUtf(p.study, 256); }, b -> new Snapshot(b.readUtf(64), b.readUtf(131_072), b.readUtf(32_768), b.readLong(), b.readVarInt(), b.readUtf(128), b.readUtf(256))); @Override public Type<Snapshot> type() { return TYPE; } }
    /**
     * Color is written as a fixed four-byte int rather than a VarInt, so packed colors with a high
     * top byte cost no more than small ones.
     */
    public record Marker(double x, double y, double z, int color, int ticks, String text) implements CustomPacketPayload { public static final Type<Marker> TYPE = new Type<>(SanctuaryMod.id("companion_marker")); public static final StreamCodec<RegistryFriendlyByteBuf, Marker> CODEC = CustomPacketPayload.codec((p,b) -> { b.writeDouble(p.x); b.writeDouble(p.y); b.writeDouble(p.z); b.writeInt(p.color); b.writeVarInt(p.ticks); b.writeUtf(p.text, 128); }, b -> new Marker(b.readDouble(), b.readDouble(), b.readDouble(), b.readInt(), b.readVarInt(), b.readUtf(128))); @Override public Type<Marker> type() { return TYPE; } }
}
