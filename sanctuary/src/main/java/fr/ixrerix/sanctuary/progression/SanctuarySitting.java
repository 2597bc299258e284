/*
 * Registers a tiny seat entity type and puts players on it or takes them off it.
 */
package fr.ixrerix.sanctuary.progression;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.cosmetics.CarryService;
import fr.ixrerix.sanctuary.entity.SanctuarySeatEntity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public final class SanctuarySitting {
	private static final ResourceKey<EntityType<?>> KEY = ResourceKey.create(Registries.ENTITY_TYPE, SanctuaryMod.id("seat"));
	/**
	 * Registration runs in the static initializer; the 0.01 size, noSummon and noLootTable give a
	 * seat that cannot be summoned and drops no loot.
	 */
	public static final EntityType<SanctuarySeatEntity> SEAT = Registry.register(BuiltInRegistries.ENTITY_TYPE, KEY,
			EntityType.Builder.of(SanctuarySeatEntity::new, MobCategory.MISC).sized(.01F, .01F).clientTrackingRange(8).updateInterval(1)
					.noSummon().noLootTable().build(KEY));

	private SanctuarySitting() {}

	/**
	 * Calling it forces class initialization, which performs the SEAT registration above.
	 */
	public static void register() {}

	public static boolean request(ServerPlayer player) {
		// Players who are dead, spectating, already riding, carrying something or off the ground
		// get false and no seat is created.
		if (!player.isAlive() || player.isSpectator() || player.isPassenger() || CarryService.carrying(player) || !player.onGround())
			return false;
		var seat = SEAT.create(player.level(), EntitySpawnReason.TRIGGERED);
		if (seat == null) return false;
		// The seat takes the player's position and yaw with pitch 0, so the rider keeps facing the
		// way they stood.
		seat.snapTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), 0);
		// If adding or mounting fails, the seat is discarded, so a failed request leaves no empty
		// seat in the level.
		if (!player.level().addFreshEntity(seat) || !player.startRiding(seat, true, true)) {
			seat.discard();
			return false;
		}
		return true;
	}

	public static void remove(ServerPlayer player) {
		if (player.getVehicle() instanceof SanctuarySeatEntity seat) {
			// Dismounting comes before discard; only a SanctuarySeatEntity vehicle is touched, so
			// other mounts are left alone.
			player.stopRiding();
			seat.discard();
		}
	}
}
