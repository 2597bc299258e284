/*
 * Registers a serverbound Request payload for duel actions and a clientbound View payload
 * describing the player's current match. Received requests are passed to FamiliarDuels.request on
 * the server thread. send builds a View from the FamiliarDuels match and ledger and from
 * FamiliarBattle bond and profile data. Each View is written from the receiver's side: "own"
 * fields read index side and "peer" fields read index 1 - side.
 */
package fr.ixrerix.sanctuary.familiar;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.companion.CompanionInventory;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Duel screen networking: client requests and the server's view of the current match. */
public final class FamiliarDuelNetwork {
	private FamiliarDuelNetwork() {}

	public static void register() {
		PayloadTypeRegistry.serverboundPlay().register(Request.TYPE, Request.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(View.TYPE, View.CODEC);
		// execute moves the request onto the server thread before any duel state is touched.
		ServerPlayNetworking.registerGlobalReceiver(Request.TYPE, (payload, context) -> context.server().execute(() ->
			FamiliarDuels.request(context.player(), payload.id, payload.revision, payload.action, payload.slot, payload.count)));
	}

	public static void send(final ServerPlayer player, final boolean open) {
		// Quietly skips clients that cannot receive View.
		if (!ServerPlayNetworking.canSend(player, View.TYPE)) return;
		final var match = FamiliarDuels.match(player);
		final var ledger = FamiliarDuels.ledger(player.level().getServer());
		final var own = FamiliarBattle.bond(player);
		final var proper = FamiliarBattle.profile(player);
		// Inventory slots are sent only during OFFER; in any other phase the list is empty, so no
		// stacks are sent.
		final var selection = match != null && match.phase == FamiliarDuels.Phase.OFFER ? CompanionInventory.slots(player, true) : List.<Integer>of();
		// With no match, side is 0 and other is null. A null opponent entry in players is also
		// shown as having no peer.
		final int side = match == null ? 0 : match.side(player);
		final var other = match == null ? null : match.players[1 - side];
		final var peer = other == null ? null : FamiliarBattle.bond(other);
		final var peerProfile = other == null ? null : FamiliarBattle.profile(other);
		// With no match the view carries an empty id, phase "NONE" and empty stacks. Stacks are
		// copied so the packet shares none with live state. remaining is clamped at zero: until
		// 1000 and now 1200 gives 0, not -200. incoming is true when the player holds side 1.
		ServerPlayNetworking.send(player, new View(match == null ? "" : match.id.toString(), match == null ? "NONE" : match.phase.name(),
			other == null ? "" : other.getDisplayName().getString(), other == null ? ItemStack.EMPTY : FamiliarBattle.egg(other).copy(),
			match == null ? ItemStack.EMPTY : match.stakes[side].copy(), match == null ? ItemStack.EMPTY : match.stakes[1 - side].copy(),
			match != null && match.ready[side], match != null && match.ready[1 - side],
			match == null ? 0 : match.revision, match == null ? 0L : Math.max(0L, match.until - FamiliarBattle.now()),
			FamiliarLevels.current(own), FamiliarLevels.current(peer), FamiliarLevels.maximum(proper, own), FamiliarLevels.maximum(peerProfile, peer), side == 1,
			ledger != null && ledger.pending(player), open, selection,
			selection.stream().map(index -> player.getInventory().getItem(index).copy()).toList()));
	}

	/**
	 * readUtf and writeUtf throw when id exceeds 36 or action exceeds 16 characters.
	 */
	public record Request(String id, int revision, String action, int slot, int count) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<Request> TYPE = new CustomPacketPayload.Type<>(SanctuaryMod.id("familiar_duel_request"));
		/**
		 * The writer's field order must match the reader's, since fields carry no tags.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = CustomPacketPayload.codec(
			(value, buf) -> { buf.writeUtf(value.id, 36); buf.writeVarInt(value.revision); buf.writeUtf(value.action, 16); buf.writeVarInt(value.slot); buf.writeVarInt(value.count); },
			buf -> new Request(buf.readUtf(36), buf.readVarInt(), buf.readUtf(16), buf.readVarInt(), buf.readVarInt()));
		public CustomPacketPayload.Type<Request> type() { return TYPE; }
	}

	public record View(String id, String phase, String peer, ItemStack peerEgg, ItemStack ownStake, ItemStack peerStake,
			boolean ready, boolean peerReady, int revision, long remaining, float ownHealth, float peerHealth,
			float ownMax, float peerMax, boolean incoming, boolean pending, boolean open,
			List<Integer> slots, List<ItemStack> inventory) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<View> TYPE = new CustomPacketPayload.Type<>(SanctuaryMod.id("familiar_duel_view"));
		/**
		 * The decoder reads fields in exactly this order, so any field added or moved here must
		 * also change there.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, View> CODEC = CustomPacketPayload.codec((value, buf) -> {
			// A peer display name over 256 characters makes encoding throw.
			buf.writeUtf(value.id, 36); buf.writeUtf(value.phase, 16); buf.writeUtf(value.peer, 256);
			ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, value.peerEgg);
			ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, value.ownStake);
			ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, value.peerStake);
			buf.writeBoolean(value.ready); buf.writeBoolean(value.peerReady); buf.writeVarInt(value.revision); buf.writeLong(value.remaining);
			buf.writeFloat(value.ownHealth); buf.writeFloat(value.peerHealth); buf.writeFloat(value.ownMax); buf.writeFloat(value.peerMax); buf.writeBoolean(value.incoming); buf.writeBoolean(value.pending); buf.writeBoolean(value.open);
			// slots and inventory are written as interleaved pairs, so inventory must have at
			// least as many entries as slots. send builds both from the same selection.
			buf.writeVarInt(value.slots.size());
			for (int i = 0; i < value.slots.size(); i++) { buf.writeVarInt(value.slots.get(i)); ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, value.inventory.get(i)); }
		}, buf -> {
			final String id = buf.readUtf(36); final String phase = buf.readUtf(16); final String peer = buf.readUtf(256);
			final ItemStack egg = ItemStack.OPTIONAL_STREAM_CODEC.decode(buf); final ItemStack own = ItemStack.OPTIONAL_STREAM_CODEC.decode(buf); final ItemStack other = ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
			final boolean ready = buf.readBoolean(); final boolean peerReady = buf.readBoolean(); final int revision = buf.readVarInt(); final long remaining = buf.readLong();
			final float ownHealth = buf.readFloat(); final float peerHealth = buf.readFloat(); final float ownMax = buf.readFloat(); final float peerMax = buf.readFloat();
			final boolean incoming = buf.readBoolean(); final boolean pending = buf.readBoolean(); final boolean open = buf.readBoolean();
			// Only the decoder limits the count, to 0 through 54. Larger lists are still encoded
			// but are rejected on read.
			final int size = buf.readVarInt(); if (size < 0 || size > 54) throw new IllegalArgumentException("Invalid duel inventory");
			final var slots = new ArrayList<Integer>(); final var inventory = new ArrayList<ItemStack>();
			for (int i = 0; i < size; i++) { slots.add(buf.readVarInt()); inventory.add(ItemStack.OPTIONAL_STREAM_CODEC.decode(buf)); }
			// Immutable copies keep the decoded view from being changed later.
			return new View(id, phase, peer, egg, own, other, ready, peerReady, revision, remaining, ownHealth, peerHealth, ownMax, peerMax, incoming, pending, open, List.copyOf(slots), List.copyOf(inventory));
		});
		public CustomPacketPayload.Type<View> type() { return TYPE; }
	}
}
