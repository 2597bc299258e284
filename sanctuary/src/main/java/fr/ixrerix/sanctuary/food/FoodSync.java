/*
 * Builds a server-side snapshot of each player's hunger, capacity, saturation, exhaustion and
 * companion saturation multipliers. Every fifth tick it goes to players with active progression
 * effects whose client accepts the payload, and only when it differs from the last one sent. A
 * State's preview combines these values with a stack's food properties to estimate what eating it
 * would give.
 */
package fr.ixrerix.sanctuary.food;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.companion.CompanionPassives;
import fr.ixrerix.sanctuary.mixin.FoodDataAccess;
import fr.ixrerix.sanctuary.progression.ProgressEffects;

import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Authoritative food state, sent to the client every few ticks when it changes. */
public final class FoodSync {
	public record State(int entity, int food, int capacity, float saturation, float exhaustion, float foodMultiplier,
			float stewMultiplier) implements CustomPacketPayload {
		public static final Type<State> TYPE = new Type<>(SanctuaryMod.id("food_state"));
		public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = CustomPacketPayload.codec((p, b) -> {
			b.writeVarInt(p.entity); b.writeVarInt(p.food); b.writeVarInt(p.capacity); b.writeFloat(p.saturation);
			b.writeFloat(p.exhaustion); b.writeFloat(p.foodMultiplier); b.writeFloat(p.stewMultiplier); },
				b -> new State(b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readFloat(), b.readFloat(),
						b.readFloat(), b.readFloat()));
		/**
		 * Validation also runs on decode, so an out-of-range packet fails to decode rather than
		 * yielding a State.
		 */
		public State {
			if (food < 0 || capacity < 1 || capacity > 20 || food > capacity || !Float.isFinite(saturation) || saturation < 0
					|| saturation > food || !Float.isFinite(exhaustion) || exhaustion < 0 || exhaustion > 40
					|| !Float.isFinite(foodMultiplier) || foodMultiplier < 0 || foodMultiplier > 8
					|| !Float.isFinite(stewMultiplier) || stewMultiplier < 0 || stewMultiplier > 8)
				throw new IllegalArgumentException("Invalid food state");
		}
		/**
		 * Expects a stack carrying the FOOD component; mushroom stew uses the stew multiplier and
		 * every other item the general one.
		 */
		public FoodPreview preview(ItemStack stack) {
			FoodProperties food = stack.get(DataComponents.FOOD);
			return FoodPreview.of(capacity, this.food, saturation, food.nutrition(), food.saturation())
					.saturationMultiplier(stack.is(Items.MUSHROOM_STEW) ? stewMultiplier : foodMultiplier);
		}
		public Type<State> type() { return TYPE; }
	}
	public static State snapshot(ServerPlayer player) {
		// Food is clamped to capacity and saturation to food, so the State constructor's range
		// checks hold for these fields.
		FoodData food = player.getFoodData(); int capacity = ProgressEffects.foodCapacity(food), amount = Math.clamp(food.getFoodLevel(), 0, capacity);
		return new State(player.getId(), amount, capacity, Math.clamp(food.getSaturationLevel(), 0F, amount),
				((FoodDataAccess) food).sanctuary$exhaustion(), CompanionPassives.saturation(player, Samples.FOOD_SAMPLE, 1F),
				CompanionPassives.saturation(player, Samples.STEW_SAMPLE, 1F));
	}

	/**
	 * Holder class: the sample stacks are created when snapshot first touches it, not when
	 * FoodSync loads.
	 */
	private static final class Samples { private static final ItemStack FOOD_SAMPLE = new ItemStack(Items.APPLE), STEW_SAMPLE = new ItemStack(Items.MUSHROOM_STEW); }

	/**
	 * Last State sent per player; put returns the previous entry, so comparing it with the new
	 * snapshot records the state and detects a change in one step.
	 */
	private static final WeakHashMap<ServerPlayer, State> SENT = new WeakHashMap<>();
	public static void register() {
		PayloadTypeRegistry.clientboundPlay().register(State.TYPE, State.CODEC);
		ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> SENT.remove(h.player));
		ServerLifecycleEvents.SERVER_STOPPED.register(s -> SENT.clear());
		ServerTickEvents.END_SERVER_TICK.register(s -> {
			if (s.getTickCount() % 5 != 0) return;
			for (ServerPlayer p : s.getPlayerList().getPlayers()) if (ProgressEffects.get(p) != null && ServerPlayNetworking.canSend(p, State.TYPE)) {
				State now = snapshot(p); if (!now.equals(SENT.put(p, now))) ServerPlayNetworking.send(p, now);
			}
		});
	}
}
