/*
 * Registers the companion projectile entity type and spawns configured projectiles from a player's
 * eyes in a given direction.
 */
package fr.ixrerix.sanctuary.companion;

import fr.ixrerix.sanctuary.SanctuaryMod;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class CompanionProjectiles {
	public static final AttachmentType<Boolean> VISUAL_FANGS = AttachmentRegistry.create(SanctuaryMod.id("companion_visual_fangs"), b -> {});
	/**
	 * A 0.25 box, never saved or summoned by command, sent to clients every tick within a tracking
	 * range of 6.
	 */
	public static final EntityType<CompanionProjectile> TYPE = Registry.register(BuiltInRegistries.ENTITY_TYPE, SanctuaryMod.id("companion_projectile"),
		EntityType.Builder.of(CompanionProjectile::new, MobCategory.MISC)
			.sized(.25F, .25F)
			.noSave()
			.noSummon()
			.noLootTable()
			.clientTrackingRange(6)
			.updateInterval(1)
			.build(ResourceKey.create(Registries.ENTITY_TYPE, SanctuaryMod.id("companion_projectile"))));

	private CompanionProjectiles() {
	}

	/**
	 * Calling it initialises the class, which runs the static registrations above.
	 */
	public static void register() {
	}

	public static void launch(CompanionCombat.Cast cast, Item appearance, Vec3 direction, float speed, int range, float damage, float radius) {
		ServerPlayer owner = cast.owner;
		CompanionProjectile projectile = TYPE.create(owner.level(), EntitySpawnReason.MOB_SUMMONED);

		if (projectile == null) return;

		// Configured before spawning so the first server tick finds a cast; the spawn offset is
		// 0.4 times direction, which is 0.4 blocks only for a unit vector, while velocity is
		// normalized so speed is blocks per tick.
		projectile.configure(cast, range, damage, radius);
		projectile.setOwner(owner);
		projectile.setItem(new ItemStack(appearance));
		projectile.setPos(owner.getEyePosition().add(direction.scale(.4)));
		projectile.setDeltaMovement(direction.normalize().scale(speed));
		owner.level().addFreshEntity(projectile);
	}
}
