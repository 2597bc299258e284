/*
 * Runs the companion's trading abilities. It quotes a villager's offers and later repeats a chosen
 * offer several times, trades a shared quote once, barters gold with a piglin through its loot
 * table, and shortens a zombie villager's cure. It also notes seen offers and barter results in
 * the player's companion record so they can be shared. Quotes live in OFFERS, keyed by the player
 * who sees the menu, with a fresh token that the client must echo back. Most actions return a
 * Prepared value: checks run at once, but inventory and world changes happen only when it is
 * committed. cancel drops every session a player takes part in.
 */
package fr.ixrerix.sanctuary.companion;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.mixin.CompanionZombieAccess;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.util.Prediction;
import net.minecraft.world.Container;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.monster.zombie.ZombieVillager;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

public final class CompanionTrades {
	public static final AttachmentType<Boolean> CURE_USED = AttachmentRegistry.create(SanctuaryMod.id("companion_cure_used"), b -> b.persistent(Codec.BOOL));
	private static final Gson JSON = new Gson();
	/**
	 * Weak keys let an entry vanish once its player object is no longer referenced elsewhere.
	 */
	private static final Map<ServerPlayer, OfferSession> OFFERS = new WeakHashMap<>();
	private static final Map<ServerPlayer, BarterSession> BARTERS = new WeakHashMap<>();
	/**
	 * Incremented for each menu so an old menu's token no longer matches the current session.
	 */
	private static int nextToken;

	private CompanionTrades() {}

	private record OfferSession(int token, ServerPlayer source, CompanionType type, AbstractVillager merchant,
			List<MerchantOffer> quotes, long until, boolean shared) {}
	private record BarterSession(int token, Piglin merchant, List<List<ItemStack>> options, long until) {}
	public record StackView(String item, int count) {}
	public record Option(List<StackView> cost, List<StackView> result, int stock) {}
	public record View(int token, String kind, List<Option> options, int seconds) {}

	private static StackView view(ItemStack s) {
		return new StackView(BuiltInRegistries.ITEM.getKey(s.getItem()).toString(), s.getCount());
	}

	/**
	 * Stock is remaining uses, for example 12 max uses with 9 used gives 3.
	 */
	private static Option view(MerchantOffer offer) {
		return new Option(List.of(view(offer.getCostA()), view(offer.getCostB())), List.of(view(offer.getResult())),
				offer.getMaxUses() - offer.getUses());
	}

	private static void menu(ServerPlayer p, View view) {
		// The menu is only sent if the client registered this payload type; otherwise nothing is
		// shown.
		if (ServerPlayNetworking.canSend(p, CompanionPayloads.Menu.TYPE))
			ServerPlayNetworking.send(p, new CompanionPayloads.Menu(JSON.toJson(view)));
	}

	private static AbstractVillager nearby(ServerPlayer p) {
		// Adult villagers within 4 blocks that are not trading with someone else.
		return (AbstractVillager) CompanionWorld.aimed(p, 4d, e -> e instanceof AbstractVillager v && !v.isBaby()
				&& (v.getTradingPlayer() == null || v.getTradingPlayer() == p));
	}

	private static boolean accessible(ServerPlayer p, AbstractVillager v) {
		// 16 is 4 blocks squared, matching the reach used in nearby.
		return v != null && v.isAlive() && v.level() == p.level() && v.distanceToSqr(p) <= 16d
				&& CompanionWorld.visible(p, v) && (v.getTradingPlayer() == null || v.getTradingPlayer() == p);
	}

	private static void offerMenu(ServerPlayer recipient, ServerPlayer source, AbstractVillager merchant, boolean shared) {
		// Copies up to 128 offers so later changes to the villager's live offers can be detected.
		List<MerchantOffer> quotes = merchant.getOffers().stream().limit(128).map(MerchantOffer::copy).toList();
		int token = ++nextToken;
		// Stores the companion equipped now and an expiry 30,000 units of now() ahead, which the
		// client is told is 30 seconds.
		OFFERS.put(recipient, new OfferSession(token, source, CompanionService.equipped(source), merchant, quotes,
				CompanionService.now() + 30_000, shared));
		menu(recipient, new View(token, shared ? "shared" : "batch", quotes.stream().map(CompanionTrades::view).toList(), 30));
	}

	public static CompanionActions.Prepared batch(ServerPlayer p, int selection) {
		// A negative selection only opens the quote menu; the refusal reason tells the client to
		// pick an offer.
		if (selection < 0) {
			AbstractVillager merchant = nearby(p);
			if (merchant == null) return CompanionActions.Prepared.no("need_merchant");
			offerMenu(p, p, merchant, false);
			return CompanionActions.Prepared.no("choose_offer");
		}
		OfferSession session = OFFERS.get(p);
		// Shared quotes cannot be used here; batch allows up to three repeats.
		return session == null || session.shared() ? CompanionActions.Prepared.no("quote_expired") : transaction(p, session, selection, 3);
	}

	private static CompanionActions.Prepared transaction(ServerPlayer p, OfferSession session, int selection, int maximum) {
		ServerPlayer source = session.source();
		AbstractVillager merchant = session.merchant();
		// Rechecks everything about the quote's source: expiry, companion still equipped, merchant
		// reachable, and the recipient within 16 blocks of the source (256 squared). Shared quotes
		// also need the recipient to accept allies and be visible.
		if (session.until() < CompanionService.now() || !CompanionService.available(source)
				|| CompanionService.equipped(source) != session.type() || !accessible(source, merchant)
				|| p.level() != source.level() || p.distanceToSqr(source) > 256d
				|| session.shared() && (!CompanionService.record(p).acceptAllies() || !CompanionWorld.visible(source, p)))
			return CompanionActions.Prepared.no("quote_expired");
		MerchantOffers offers = merchant.getOffers();
		// The index must exist in both the live offers and the quoted copy.
		if (selection < 0 || selection >= offers.size() || selection >= session.quotes().size())
			return CompanionActions.Prepared.no("refused");
		MerchantOffer quote = session.quotes().get(selection);
		MerchantOffer offer = offers.get(selection);
		// If the villager's offer at this index no longer matches the quote, the trade is refused
		// rather than made at a new price.
		if (!ItemStack.matches(quote.getCostA(), offer.getCostA()) || !ItemStack.matches(quote.getCostB(), offer.getCostB())
				|| !ItemStack.matches(quote.getResult(), offer.getResult()))
			return CompanionActions.Prepared.no("price_changed");

		// Largest repeat count whose costs can be paid and whose results still fit.
		int possible = Math.min(maximum, offer.getMaxUses() - offer.getUses());
		CompanionInventory.Plan chosen = null;
		int count = 0;
		// Each count builds a fresh plan from scratch. With maximum 3 and 2 uses left, possible is
		// 2; if paying for 2 fails, the loop stops and keeps the plan for 1.
		for (int n = 1; n <= possible; n++) {
			CompanionInventory.Plan trial = new CompanionInventory.Plan(p);
			ItemStack costA = offer.getCostA();
			ItemStack costB = offer.getCostB();
			if (!trial.take(offer.getItemCostA()::test, costA.getCount() * n)
					|| !costB.isEmpty() && !trial.take(offer.getItemCostB().orElseThrow()::test, costB.getCount() * n)) break;
			boolean fits = true;
			// Each repeat gets its own assembled result, so all n stacks must fit.
			for (int i = 0; i < n; i++) fits &= trial.give(offer.assemble());
			if (!fits) break;
			chosen = trial;
			count = n;
		}
		if (chosen == null) return CompanionActions.Prepared.no("trade_refused");
		CompanionInventory.Plan plan = chosen;
		int number = count;
		return CompanionActions.Prepared.yes(() -> {
			plan.commit();
			// Sets the player as trading partner so the villager credits this player, then
			// restores the previous partner even if a step throws.
			Player old = merchant.getTradingPlayer();
			merchant.setTradingPlayer(p);
			try {
				for (int i = 0; i < number; i++) {
					merchant.notifyTrade(offer);
					p.awardStat(Stats.TRADED_WITH_VILLAGER);
					// Villager experience grows once per repeat.
					merchant.overrideXp(merchant.getVillagerXp() + offer.getXp());
					offer.assemble().onCraftedBy(p, offer.getResult().getCount());
				}
			} finally {
				merchant.setTradingPlayer(old);
			}
			// The quote is used up; the villager's current offers are then noted.
			OFFERS.remove(p);
			remember(p, merchant);
		});
	}

	public static void choose(ServerPlayer p, int token, int selected) {
		BarterSession barter = BARTERS.get(p);
		if (barter != null && barter.token() == token) {
			// Barter sessions have exactly two options, so only 0 or 1 is valid, and the piglin
			// must be alive, visible and within 4 blocks.
			if (selected < 0 || selected >= 2 || CompanionService.now() > barter.until() || !CompanionService.has(p, CompanionType.PIGLIN)
					|| !barter.merchant().isAlive() || barter.merchant().distanceToSqr(p) > 16d || !CompanionWorld.visible(p, barter.merchant())) {
				BARTERS.remove(p);
				CompanionService.send(p, "quote_expired");
				return;
			}
			CompanionInventory.Plan plan = new CompanionInventory.Plan(p);
			for (ItemStack stack : barter.options().get(selected))
				if (!plan.give(stack)) {
					CompanionService.send(p, "no_space");
					return;
				}
			plan.commit();
			BARTERS.remove(p);
			barter.options().get(selected).forEach(s -> rememberBarter(p, s));
			CompanionService.send(p, "trade_done");
			return;
		}
		OfferSession session = OFFERS.get(p);
		if (session == null || session.token() != token) {
			CompanionService.send(p, "quote_expired");
			return;
		}
		if (session.shared()) {
			// A shared quote is traded once and committed at once, with no separate confirmation
			// step.
			CompanionActions.Prepared action = transaction(p, session, selected, 1);
			if (action.success()) action.commit().run();
			CompanionService.send(p, action.success() ? "trade_done" : action.reason());
		} else {
			// A non-shared choice goes back through the general activation path with the chosen
			// index.
			CompanionService.send(p, CompanionService.activate(p, selected));
		}
	}

	public static CompanionActions.Prepared share(ServerPlayer p) {
		CompanionRecord data = CompanionService.record(p);
		if (data == null) return CompanionActions.Prepared.no("unavailable");
		// Shares at most four trade notes, in the record's iteration order.
		List<Map.Entry<String, String>> notes = data.notes().entrySet().stream().filter(e -> e.getKey().startsWith("trade/")).limit(4).toList();
		if (notes.isEmpty()) return CompanionActions.Prepared.no("no_target");
		List<ServerPlayer> readers = CompanionWorld.allies(p, 16d, 4, false);
		return CompanionActions.Prepared.yes(() -> {
			for (ServerPlayer q : readers)
				for (Map.Entry<String, String> note : notes)
					try {
						// Each note is the JSON written by remember; any note that fails to parse
						// or lacks a field is skipped silently.
						JsonObject value = JSON.fromJson(note.getValue(), JsonObject.class);
						JsonObject offer = value.getAsJsonObject("offer");
						JsonObject result = offer.getAsJsonArray("result").get(0).getAsJsonObject();
						Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(result.get("item").getAsString()));
						q.sendSystemMessage(CompanionService.label("shopping_entry", result.get("count").getAsInt(),
								new ItemStack(item).getHoverName(), value.get("x").getAsInt(), value.get("z").getAsInt()));
					} catch (RuntimeException ignored) {}
		});
	}

	public static CompanionActions.Prepared barter(ServerPlayer p) {
		// Only adult piglins with no current target qualify.
		LivingEntity target = CompanionWorld.aimed(p, 4d, e -> e instanceof Piglin piglin && !piglin.isBaby() && piglin.getTarget() == null);
		if (!(target instanceof Piglin piglin)) return CompanionActions.Prepared.no("need_piglin");
		CompanionInventory.Plan plan = new CompanionInventory.Plan(p);
		if (!plan.take(Items.GOLD_INGOT, 2)) return CompanionActions.Prepared.no("need_two_gold");
		return CompanionActions.Prepared.yes(() -> {
			plan.commit();
			LootTable loot = p.level().getServer().reloadableRegistries().getLootTable(BuiltInLootTables.PIGLIN_BARTERING);
			// One loot roll per gold ingot taken, so two rolls in total.
			for (int i = 0; i < 2; i++)
				for (ItemStack stack : loot.getRandomItems(new LootParams.Builder(p.level())
						.withParameter(LootContextParams.THIS_ENTITY, piglin).create(LootContextParamSets.PIGLIN_BARTER))) {
					rememberBarter(p, stack);
					// Barter results are dropped at the player's feet, not put into the inventory.
					p.drop(stack, false, Prediction.SERVER_ONLY);
				}
		});
	}

	public static CompanionActions.Prepared cure(ServerPlayer p) {
		LivingEntity target = CompanionWorld.aimed(p, 6d, e -> e instanceof ZombieVillager zombie && zombie.isConverting());
		if (!(target instanceof ZombieVillager zombie) || Boolean.TRUE.equals(zombie.getAttached(CURE_USED)))
			return CompanionActions.Prepared.no("need_curing");
		Vec3 origin = p.position();
		// Takes effect after 160 ticks. The second supplier requires the zombie to be alive,
		// converting and uncured, within 6 blocks (36 squared), visible, and the player to have
		// moved less than one block from where they started.
		return CompanionActions.delayed(p, 160, () -> {
			// Checked again so each zombie is sped up only once.
			if (!Boolean.TRUE.equals(zombie.getAttached(CURE_USED))) {
				zombie.setAttached(CURE_USED, true);
				// Removes 400 ticks, but never below 1, so 300 remaining ticks become 1.
				zombie.setVillagerConversionTime(Math.max(1, ((CompanionZombieAccess) zombie).sanctuary$conversionTime() - 400));
			}
		}, () -> zombie.isAlive() && zombie.isConverting() && !Boolean.TRUE.equals(zombie.getAttached(CURE_USED))
				&& zombie.distanceToSqr(p) <= 36d && p.position().distanceToSqr(origin) < 1d && CompanionWorld.visible(p, zombie));
	}

	private static void remember(ServerPlayer p, AbstractVillager v) {
		CompanionRecord data = CompanionService.record(p);
		if (data == null) return;
		MerchantOffers offers = v.getOffers();
		// Notes the first 12 offers. Keys combine the villager's UUID and offer index, so a later
		// visit overwrites them.
		for (int i = 0; i < Math.min(12, offers.size()); i++) {
			String value = JSON.toJson(Map.of("at", CompanionService.now(), "x", v.getBlockX(), "z", v.getBlockZ(),
					"offer", view(offers.get(i))));
			// Offers whose JSON exceeds 1,024 characters are not noted.
			if (value.length() <= 1_024) data = data.note("trade/" + v.getUUID() + "/" + i, value);
		}
		CompanionService.save(p, data);
	}

	public static void rememberBarter(ServerPlayer p, ItemStack item) {
		CompanionRecord data = CompanionService.record(p);
		// One note per item id holding the time it was last received; repeats overwrite it.
		if (data != null) CompanionService.save(p, data.note("barter/" + BuiltInRegistries.ITEM.getKey(item.getItem()),
				Long.toString(CompanionService.now())));
	}

	public static void observe(ServerPlayer p, CompanionType type) {
		// Marks up to eight owned horses within 8 blocks with their free slots, for example
		// "cargo:3/15".
		if (type == CompanionType.TRADER_LLAMA)
			for (LivingEntity entity : CompanionWorld.targets(p, 8d, 8,
					e -> e instanceof AbstractHorse horse && CompanionWork.owned(p, horse), true)) {
				Container storage = CompanionWork.mountStorage((AbstractHorse) entity);
				if (storage == null) continue;
				int free = 0;
				for (int i = 0; i < storage.getContainerSize(); i++) if (storage.getItem(i).isEmpty()) free++;
				CompanionService.marker(p, entity.position(), 0xFFE1C496, 12, "cargo:" + free + "/" + storage.getContainerSize());
			}
		if (type == CompanionType.ZOMBIE_VILLAGER) {
			LivingEntity target = CompanionWorld.aimed(p, 6d, e -> e instanceof ZombieVillager zombie && zombie.isConverting());
			if (target instanceof ZombieVillager zombie)
				CompanionService.marker(p, zombie.position(), 0xFF95C7AC, 12,
						"cure:" + Math.max(0, ((CompanionZombieAccess) zombie).sanctuary$conversionTime() / 20));
		}
		// Every 100 ticks, notes the offers of a villager the player is currently trading with.
		if ((type == CompanionType.VILLAGER || type == CompanionType.WANDERING_TRADER) && p.tickCount % 100 == 0)
			for (LivingEntity entity : CompanionWorld.targets(p, 6d, 1,
					e -> e instanceof AbstractVillager v && v.getTradingPlayer() == p, true))
				remember(p, (AbstractVillager) entity);
	}

	public static void cancel(ServerPlayer p) {
		// Also removes sessions where this player was the source, so quotes shared with allies end
		// too.
		OFFERS.entrySet().removeIf(e -> e.getKey() == p || e.getValue().source() == p);
		BARTERS.remove(p);
	}
}
