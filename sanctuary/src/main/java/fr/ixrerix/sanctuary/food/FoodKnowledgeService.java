/*
 * Keeps each player's food knowledge as a JSON string in a persistent attachment that is copied
 * across death, with a per-player in-memory session caching the parsed record. Every entry point
 * goes through session, which reparses whenever the attachment text differs from the cached copy.
 * Once progression effects are active, session also backfills tastes from the vanilla balanced
 * diet advancement. Changes are written through persist and pushed to the client as a Snapshot,
 * skipped when it equals the last one sent. A Buy packet triggers the study purchase, and a
 * staggered tick refresh resends state every 20 ticks.
 */
package fr.ixrerix.sanctuary.food;

import com.mojang.serialization.Codec;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.progression.ProgressEffects;
import fr.ixrerix.sanctuary.progression.ProgressionService;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.predicates.ItemPredicate;
import net.minecraft.advancements.triggers.ConsumeItemTrigger;
import net.minecraft.advancements.triggers.Criterion;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Volatile server session host for the receipt; {@link #RECORD} is the only durable representation. */
public final class FoodKnowledgeService {
	public static final AttachmentType<String> RECORD = AttachmentRegistry.create(SanctuaryMod.id("food_knowledge"),
			b -> b.persistent(Codec.STRING).copyOnDeath());
	/**
	 * Weak keys let a discarded player object be collected; entries are also dropped on disconnect
	 * and cleared on server stop.
	 */
	private static final Map<ServerPlayer, Session> SESSIONS = new WeakHashMap<>();

	/**
	 * raw is the attachment text that data was parsed from; invalid marks text that failed to
	 * parse, in which case data is null; sent is the last Snapshot delivered.
	 */
	private static final class Session { FoodKnowledge data; String raw; boolean loaded, seeded, invalid; Snapshot sent; }
	public record Capability() implements CustomPacketPayload { public static final Type<Capability> TYPE = new Type<>(SanctuaryMod.id("food_knowledge_v1"));
		public static final StreamCodec<FriendlyByteBuf, Capability> CODEC = StreamCodec.unit(new Capability()); public Type<Capability> type() { return TYPE; } }
	public record Buy() implements CustomPacketPayload { public static final Type<Buy> TYPE = new Type<>(SanctuaryMod.id("food_study_buy"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Buy> CODEC = StreamCodec.unit(new Buy()); public Type<Buy> type() { return TYPE; } }
	public record Snapshot(int entity, boolean active, boolean invalid, int xp, String knowledge) implements CustomPacketPayload {
		public static final Type<Snapshot> TYPE = new Type<>(SanctuaryMod.id("food_knowledge_state"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Snapshot> CODEC = CustomPacketPayload.codec((p,b) -> { b.writeVarInt(p.entity); b.writeBoolean(p.active); b.writeBoolean(p.invalid); b.writeVarInt(p.xp); b.writeUtf(p.knowledge, FoodKnowledge.MAX_JSON); },
				b -> new Snapshot(b.readVarInt(), b.readBoolean(), b.readBoolean(), b.readVarInt(), b.readUtf(FoodKnowledge.MAX_JSON)));
		public Type<Snapshot> type() { return TYPE; }
	}

	private static Session session(ServerPlayer p) {
		Session s = SESSIONS.computeIfAbsent(p, player -> new Session()); String raw = p.getAttached(RECORD);
		// Comparing against the cached raw text catches attachment changes made outside persist;
		// these are reparsed and allow seeding to run again.
		if (!s.loaded || !Objects.equals(raw, s.raw)) {
			s.loaded = true; s.raw = raw; s.seeded = false;
			// On failure the attachment is left as is: tasted and buy return early and seeding is
			// skipped while invalid, so nothing overwrites the unreadable text.
			try { s.data = FoodKnowledge.parse(raw); s.invalid = false; } catch (RuntimeException invalid) { s.data = null; s.invalid = true; SanctuaryMod.LOGGER.error("Unreadable food knowledge for {}; original data retained", p.getUUID()); }
		}
		if (!s.seeded && !s.invalid && ProgressEffects.get(p) != null) { s.seeded = true; seed(p, s); }
		return s;
	}
	private static void seed(ServerPlayer p, Session s) {
		// seeded is already true when this runs, so a missing advancement is not looked up again
		// until the attachment text changes.
		AdvancementHolder holder = p.level().getServer().getAdvancements().get(Identifier.withDefaultNamespace("husbandry/balanced_diet")); if (holder == null) return;
		List<ItemStack> foods = BuiltInRegistries.ITEM.stream().filter(i -> i.components().has(DataComponents.FOOD)).map(ItemStack::new).toList(); FoodKnowledge next = s.data;
		for (String name : p.getAdvancements().getOrStartProgress(holder).getCompletedCriteria()) {
			Criterion<?> criterionValue = holder.value().criteria().get(name); if (criterionValue == null || !(criterionValue.triggerInstance() instanceof ConsumeItemTrigger.TriggerInstance consumed) || consumed.item().isEmpty()) continue;
			ItemPredicate predicate = consumed.item().get();
			// Only a predicate matching exactly one food item credits a taste; limit(2) stops the
			// scan once a second match shows it is ambiguous, and such criteria are skipped.
			List<ItemStack> matches = foods.stream().filter(predicate::test).limit(2).toList(); if (matches.size() == 1) next = next.taste(id(matches.getFirst()));
		}
		if (!next.equals(s.data)) persist(p, s, next);
	}
	/**
	 * Updating the cached raw together with the attachment keeps the next session call from seeing
	 * a difference and reparsing.
	 */
	private static void persist(ServerPlayer p, Session s, FoodKnowledge data) { s.data = data; s.raw = data.json(); p.setAttached(RECORD, s.raw); }
	public static String id(ItemStack stack) { return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(); }
	public static FoodKnowledge knowledge(ServerPlayer p) { return session(p).data; }
	/**
	 * An unreadable record answers false for every item.
	 */
	public static boolean knows(ServerPlayer p, ItemStack stack) { Session s = session(p); return !s.invalid && s.data.knows(id(stack)); }
	public static void tasted(ServerPlayer p, ItemStack stack) { if (ProgressEffects.get(p) == null || !stack.has(DataComponents.FOOD) || p.isSpectator()) return; Session s = session(p); if (s.invalid) return;
		FoodKnowledge next = s.data.taste(id(stack)); if (!next.equals(s.data)) { persist(p, s, next); send(p, s); } }
	public static boolean buy(ServerPlayer p) {
		ProgressionService.Session progress = ProgressionService.session(p.level().getServer()); if (progress == null || !progress.healthy || ProgressEffects.get(p) == null || !p.isAlive() || p.isSpectator() || p.experienceLevel < FoodKnowledge.COST) return false;
		// All checks run before anything changes, so a refused purchase costs nothing; on success
		// 4 levels are removed and the new receipt is persisted and sent.
		Session s = session(p); if (s.invalid || s.data.studied()) return false; FoodKnowledge next = s.data.buy(System.currentTimeMillis()); p.giveExperienceLevels(-FoodKnowledge.COST); persist(p,s,next); ProgressionService.send(p, ""); send(p, s); return true;
	}
	public static void refresh(ServerPlayer p) { send(p, session(p)); }
	/**
	 * The snapshot includes the experience level, so a level change alone also causes a resend,
	 * while an identical snapshot is not sent again.
	 */
	private static void send(ServerPlayer p, Session s) { if (!ServerPlayNetworking.canSend(p, Snapshot.TYPE)) return; Snapshot next = new Snapshot(p.getId(), ProgressEffects.get(p) != null, s.invalid, p.experienceLevel, s.invalid ? "" : s.data.json()); if (!next.equals(s.sent)) { s.sent = next; ServerPlayNetworking.send(p, next); } }
	public static void register() {
		PayloadTypeRegistry.clientboundConfiguration().register(Capability.TYPE, Capability.CODEC); PayloadTypeRegistry.serverboundPlay().register(Buy.TYPE, Buy.CODEC); PayloadTypeRegistry.clientboundPlay().register(Snapshot.TYPE, Snapshot.CODEC);
		// The work runs on the server thread, and refresh follows buy whatever its result, so the
		// client also gets the current state after a refused purchase.
		ServerPlayNetworking.registerGlobalReceiver(Buy.TYPE, (packet,c) -> c.server().execute(() -> { buy(c.player()); refresh(c.player()); }));
		// Each player is refreshed once every 20 ticks, offset by entity id: at tick 37 a player
		// with id 3 gives floorMod(40, 20) = 0 and is refreshed, spreading players over different
		// ticks.
		ServerTickEvents.END_SERVER_TICK.register(s -> { for (ServerPlayer p : s.getPlayerList().getPlayers()) if (Math.floorMod(s.getTickCount() + p.getId(), 20) == 0) refresh(p); });
		ServerPlayConnectionEvents.DISCONNECT.register((h,s) -> SESSIONS.remove(h.player)); ServerLifecycleEvents.SERVER_STOPPED.register(s -> SESSIONS.clear());
	}
}
