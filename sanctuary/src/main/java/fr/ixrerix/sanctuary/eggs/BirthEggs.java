/*
 * Turns a bred offspring into a spawn egg and restores it later. breed creates the child but never
 * adds it to the world. It hands the child to dropChild, which has fromChild save the entity's
 * data, minus position and identity keys, into an egg and drops that egg as an item.
 * applyToOffspring is the return path: it loads the stored data onto a mob spawned from the egg
 * only when the marker flag and entity type match. breed and dropChild return false without effect
 * when active reports the server unsupported.
 */
package fr.ixrerix.sanctuary.eggs;

import fr.ixrerix.sanctuary.progression.SanctuaryGameplay;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.sniffer.Sniffer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.level.storage.TagValueOutput;

/** Converts bred offspring into spawn eggs carrying their saved entity data. */
public final class BirthEggs {
	/**
	 * Boolean key set in the egg's custom data; applyToOffspring restores data only from stacks
	 * where it is true, so ordinary spawn eggs carrying entity data are ignored.
	 */
	private static final String MARKER = "sanctuary:birth_egg";
	/**
	 * Keys stripped from the saved tag so the hatched mob gets its own identity, position, motion,
	 * brain, riders and leash rather than the unborn child's; removing a key the tag lacks changes
	 * nothing.
	 */
	private static final List<String> TRANSIENT_KEYS = List.of(
			"UUID", "Pos", "Motion", "Rotation", "Brain", "Passengers", "leash",
			"HomePosX", "HomePosY", "HomePosZ", "TravelPosX", "TravelPosY",
			"TravelPosZ", "home_pos", "travel_pos", "OnGround", "fall_distance",
			"FallDistance", "Fire", "Air", "PortalCooldown"
	);

	private BirthEggs() {
	}

	public static boolean active(ServerLevel level) {
		return SanctuaryGameplay.supported(level.getServer());
	}

	public static ItemStack fromChild(Entity child) {
		// Entity types with no spawn egg item yield EMPTY, which dropChild treats as failure.
		Holder<Item> item = SpawnEggItem.byId(child.getType()).orElse(null);
		if (item == null) return ItemStack.EMPTY;
		TagValueOutput output = TagValueOutput.createWithContext(
				ProblemReporter.DISCARDING, child.registryAccess());
		// saveWithoutId writes the entity's state without its type id; the type is stored
		// separately in TypedEntityData below.
		child.saveWithoutId(output);
		CompoundTag data = output.buildResult();
		TRANSIENT_KEYS.forEach(data::remove);
		ItemStack egg = new ItemStack(item);
		egg.set(DataComponents.ENTITY_DATA, TypedEntityData.of(child.getType(), data));
		CompoundTag marker = new CompoundTag();
		marker.putBoolean(MARKER, true);
		egg.set(DataComponents.CUSTOM_DATA, CustomData.of(marker));
		// breed marks every AgeableMob child as a baby before this runs, so its eggs get the baby
		// lore line; only children that are not AgeableMob get the birth line.
		boolean baby = child instanceof AgeableMob ageable && ageable.isBaby();
		egg.set(DataComponents.LORE, new ItemLore(List.of(Component.translatable(
				baby ? "sanctuary.egg.baby" : "sanctuary.egg.birth"))));
		return egg;
	}

	public static boolean dropChild(ServerLevel level, Entity child) {
		if (!active(level)) return false;
		ItemStack egg = fromChild(child);
		if (egg.isEmpty()) return false;
		// The egg appears at the child's position, which breed set to the parent's position.
		ItemEntity item = new ItemEntity(level, child.getX(), child.getY(), child.getZ(), egg);
		item.setDefaultPickUpDelay();
		// The result is whether the level accepted the item entity.
		return level.addFreshEntity(item);
	}

	/** Creates one offspring and drops it as an egg instead of spawning it. */
	public static boolean breed(ServerLevel level, Animal parent, Animal partner,
			boolean tadpole) {
		if (!active(level)) return false;
		// With the tadpole flag, a tadpole is created directly with the breeding spawn reason
		// instead of asking the parent for offspring.
		Entity child = tadpole
				? EntityTypes.TADPOLE.create(level, EntitySpawnReason.BREEDING)
				: parent.getBreedOffspring(level, partner);
		if (child == null) return false;
		if (child instanceof AgeableMob ageable) ageable.setBaby(true);
		child.snapTo(parent.position());
		// The child itself never enters the world; only its egg does.
		if (!dropChild(level, child)) return false;
		// Parent-side breeding completion runs only after the egg was added, so a failed drop
		// returns false before the parents are touched.
		parent.finalizeSpawnChildFromBreeding(level, partner,
				child instanceof AgeableMob ageable ? ageable : null);
		if (parent instanceof Sniffer) {
			// The pitch is 0.5 plus the difference of two random floats times 0.2, which keeps it
			// between 0.3 and 0.7; for example, draws of 0.8 and 0.3 give 0.6.
			parent.playSound(SoundEvents.SNIFFER_EGG_PLOP, 1.0F,
					0.5F + (parent.getRandom().nextFloat()
							- parent.getRandom().nextFloat()) * 0.2F);
		}
		return true;
	}

	/** Restores the data saved in a birth egg onto the mob it spawned. */
	public static void applyToOffspring(Mob child, ItemStack stack) {
		CustomData marker = stack.get(DataComponents.CUSTOM_DATA);
		TypedEntityData<EntityType<?>> data = stack.get(
				DataComponents.ENTITY_DATA);
		// Returns unchanged when the marker is missing or false, when there is no entity data, or
		// when the stored type differs from the spawned mob's type, so data is never loaded onto a
		// different kind of mob.
		if (marker == null || !marker.copyTag().getBooleanOr(MARKER, false)
				|| data == null || data.type() != child.getType()) {
			return;
		}
		data.loadInto(child);
	}
}
