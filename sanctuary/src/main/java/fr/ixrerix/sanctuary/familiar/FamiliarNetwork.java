/*
 * Wires up the familiar packets: it registers four payload types and two server receivers, and
 * builds the battle view that is sent to clients. Order and XP-transfer requests are handled on
 * the server thread. Both receivers throttle requests through the same per-player
 * `FamiliarBattle.State.lastRequest` tick, so a transfer and an activation also block each other.
 * `send` gathers the player's profile, bond, order, target and XP into one `View`. It also
 * collects the stored XP of every familiar item the player can currently see: the egg, the
 * inventory, the open container and, during a duel, the stakes and the other players' eggs.
 */
package fr.ixrerix.sanctuary.familiar;

import fr.ixrerix.sanctuary.SanctuaryMod;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Packets for familiar orders, XP transfers and the familiar battle view. */
public final class FamiliarNetwork {
	private FamiliarNetwork() {}

	public static void register() {
		PayloadTypeRegistry.clientboundConfiguration().register(Capability.TYPE, Capability.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(Request.TYPE, Request.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(XpRequest.TYPE, XpRequest.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(View.TYPE, View.CODEC);
		// Packets arrive off the main thread, so the handler work is queued with
		// `server().execute` and reads and changes game state on the server thread.
		ServerPlayNetworking.registerGlobalReceiver(XpRequest.TYPE, (request, context) -> context.server().execute(() -> {
			ServerPlayer p = context.player();
			FamiliarBattle.State state = FamiliarBattle.state(p);
			// The throttle window is 3 ticks: with `lastRequest` at tick 100, a request at tick
			// 102 is dropped (2 < 3) and one at tick 103 is accepted.
			if (p.tickCount - state.lastRequest < 3)
				return;
			state.lastRequest = p.tickCount;
			FamiliarBattle.World world = FamiliarBattle.world(context.server());
			// Without a familiar world the player still gets a reply, the "unavailable" message;
			// otherwise the reply is the transfer's own result string.
			FamiliarBattle.send(p, world == null ? "unavailable" : world.experience.transfer(p, request.individual, request.expected, request.action));
		}));
		ServerPlayNetworking.registerGlobalReceiver(Request.TYPE, (request, context) -> context.server().execute(() -> {
			// Only activation is throttled; every other action string goes straight to
			// `FamiliarBattle.command`.
			if (request.action().equals("activate")) {
				ServerPlayer p = context.player();
				FamiliarBattle.State s = FamiliarBattle.state(p);
				// This window is 5 ticks and shares `lastRequest` with XP transfers, so a transfer
				// at tick 100 also delays an activation until tick 105.
				if (p.tickCount - s.lastRequest < 5)
					return;
				s.lastRequest = p.tickCount;
				FamiliarBattle.send(p, FamiliarBattle.activate(p));
			} else {
				FamiliarBattle.command(context.player(), request.action());
			}
		}));
	}

	public static void send(ServerPlayer p, String message) {
		// A client that did not register the `View` type gets nothing rather than a packet it
		// cannot decode.
		if (!ServerPlayNetworking.canSend(p, View.TYPE))
			return;
		FamiliarProfile profile = FamiliarBattle.profile(p);
		FamiliarBond bond = FamiliarBattle.bond(p);
		FamiliarBattle.State s = FamiliarBattle.state(p);
		LivingEntity target = FamiliarBattle.target(p);
		FamiliarBattle.World world = FamiliarBattle.world(p.level().getServer());
		// The map is keyed by familiar id, so the same familiar seen in several places is stored
		// once.
		HashMap<UUID, Long> charges = new HashMap<>();
		Consumer<ItemStack> collect = stack -> {
			UUID id = FamiliarIdentity.get(stack);
			FamiliarBond value = id != null && world != null ? world.store.get(id) : null;
			// The 256-entry cap matches the limit the `View` decoder enforces; once it is reached,
			// further familiars are left out.
			if (value != null && charges.size() < 256)
				charges.put(id, value.storedXp());
		};
		collect.accept(FamiliarBattle.egg(p));
		for (Slot slot : p.inventoryMenu.slots)
			collect.accept(slot.getItem());
		for (Slot slot : p.containerMenu.slots)
			collect.accept(slot.getItem());
		FamiliarDuels.Match duel = FamiliarDuels.match(p);
		if (duel != null) {
			for (ItemStack stake : duel.stakes)
				collect.accept(stake);
			for (ServerPlayer peer : duel.players)
				collect.accept(FamiliarBattle.egg(peer));
		}
		// Missing profile, bond or target are sent as empty strings. `xpLocked` is true when there
		// is no world or bond, the bond's transfers are blocked, the player is fighting, or a duel
		// is running.
		ServerPlayNetworking.send(p, new View(
			profile == null ? "" : FamiliarCatalog.JSON.toJson(profile),
			bond == null ? "" : FamiliarCatalog.JSON.toJson(bond), s.order.name(), s.workMode, FamiliarBattle.fighting(p), FamiliarBattle.now(),
			target == null ? "" : target.getDisplayName().getString(), message, FamiliarExperience.playerXp(p),
			world == null || bond == null || world.experience.blocked(bond.id()) || FamiliarBattle.fighting(p) || duel != null, Map.copyOf(charges)));
	}

	/**
	 * Carries no data, since its codec is a unit value. It is registered in the configuration
	 * phase rather than in play.
	 */
	public record Capability() implements CustomPacketPayload {
		public static final Type<Capability> TYPE = new Type<>(SanctuaryMod.id("familiar_combat_v1"));
		public static final StreamCodec<FriendlyByteBuf, Capability> CODEC = StreamCodec.unit(new Capability());

		@Override
		public Type<Capability> type() {
			return TYPE;
		}
	}

	public record Request(String action) implements CustomPacketPayload {
		public static final Type<Request> TYPE = new Type<>(SanctuaryMod.id("familiar_order"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = CustomPacketPayload.codec(
			(p, b) -> b.writeUtf(p.action, 24), b -> new Request(b.readUtf(24)));

		@Override
		public Type<Request> type() {
			return TYPE;
		}
	}

	public record XpRequest(UUID individual, long expected, String action) implements CustomPacketPayload {
		public static final Type<XpRequest> TYPE = new Type<>(SanctuaryMod.id("familiar_xp_transfer"));
		/**
		 * The fields are written and read in the same order: UUID, then the expected long, then an
		 * action of at most 16 characters.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, XpRequest> CODEC = CustomPacketPayload.codec(
			(p, b) -> { b.writeUUID(p.individual); b.writeLong(p.expected); b.writeUtf(p.action, 16); },
			b -> new XpRequest(b.readUUID(), b.readLong(), b.readUtf(16)));

		@Override
		public Type<XpRequest> type() {
			return TYPE;
		}
	}

	public record View(String profile, String bond, String order, boolean work, boolean fighting, long now, String target, String message, long playerXp, boolean xpLocked, Map<UUID, Long> charges) implements CustomPacketPayload {
		public static final Type<View> TYPE = new Type<>(SanctuaryMod.id("familiar_battle"));
		/**
		 * The writer and reader must keep the same field order and string limits. The reader
		 * rejects a balance count outside 0 to 256 and any negative or `Long.MAX_VALUE` balance,
		 * and throws `IllegalArgumentException` for either.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, View> CODEC = CustomPacketPayload.codec(
			(p, b) -> { b.writeUtf(p.profile, 16384); b.writeUtf(p.bond, 16384); b.writeUtf(p.order, 16); b.writeBoolean(p.work); b.writeBoolean(p.fighting); b.writeLong(p.now); b.writeUtf(p.target, 256); b.writeUtf(p.message, 64); b.writeLong(p.playerXp); b.writeBoolean(p.xpLocked); b.writeVarInt(p.charges.size()); p.charges.forEach((id, xp) -> { b.writeUUID(id); b.writeLong(xp); }); },
			b -> { String profile = b.readUtf(16384), bond = b.readUtf(16384), order = b.readUtf(16); boolean work = b.readBoolean(), fighting = b.readBoolean(); long now = b.readLong(); String target = b.readUtf(256), message = b.readUtf(64); long xp = b.readLong(); boolean locked = b.readBoolean(); int count = b.readVarInt(); if (count < 0 || count > 256) throw new IllegalArgumentException("Invalid familiar balances"); HashMap<UUID, Long> charges = new HashMap<>(); for (int i = 0; i < count; i++) { UUID id = b.readUUID(); long points = b.readLong(); if (points < 0 || points == Long.MAX_VALUE) throw new IllegalArgumentException("Invalid XP balance"); charges.put(id, points); } return new View(profile, bond, order, work, fighting, now, target, message, xp, locked, Map.copyOf(charges)); });

		@Override
		public Type<View> type() {
			return TYPE;
		}
	}
}
