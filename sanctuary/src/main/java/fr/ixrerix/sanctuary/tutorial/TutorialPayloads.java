package fr.ixrerix.sanctuary.tutorial;

import fr.ixrerix.sanctuary.SanctuaryMod;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Network payloads of the tutorial. */
public final class TutorialPayloads {
	/**
	 * The capability payload has no content; it is written as zero bytes and only its type
	 * matters.
	 */
	private TutorialPayloads() {} /** Announces support for this tutorial protocol version. */
public record Capability() implements CustomPacketPayload { public static final Type<Capability> TYPE = new Type<>(SanctuaryMod.id("tutorial_v1")); public static final StreamCodec<FriendlyByteBuf, Capability> CODEC = StreamCodec.unit(new Capability()); public Type<Capability> type(){return TYPE;} }
/** Carries the mask of completed steps and whether the tutorial is enabled. */
public record State(int completedMask, boolean enabled) implements CustomPacketPayload {
	public static final Type<State> TYPE = new Type<>(SanctuaryMod.id("tutorial_state"));
	/**
	 * The mask sets bit i for TutorialProgress.STEPS[i]. It is written as a varint followed by the
	 * enabled flag, and both sides must use this order.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = CustomPacketPayload.codec((p, b) -> { b.writeVarInt(p.completedMask); b.writeBoolean(p.enabled); }, b -> new State(b.readVarInt(), b.readBoolean()));
	public Type<State> type(){return TYPE;}
}
/** Reports that the player opened the inventory. */
public record InventoryOpened() implements CustomPacketPayload { public static final Type<InventoryOpened> TYPE = new Type<>(SanctuaryMod.id("tutorial_inventory_opened")); public static final StreamCodec<RegistryFriendlyByteBuf, InventoryOpened> CODEC = StreamCodec.unit(new InventoryOpened()); public Type<InventoryOpened> type(){return TYPE;} }
}
