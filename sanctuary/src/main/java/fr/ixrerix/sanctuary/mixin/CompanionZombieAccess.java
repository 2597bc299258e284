package fr.ixrerix.sanctuary.mixin;

import net.minecraft.world.entity.monster.zombie.ZombieVillager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads vanilla's private Zombie Villager conversion timer. */
@Mixin(ZombieVillager.class)
public interface CompanionZombieAccess { @Accessor("villagerConversionTime") int sanctuary$conversionTime(); }
