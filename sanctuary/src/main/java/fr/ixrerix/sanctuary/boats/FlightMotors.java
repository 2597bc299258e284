/*
 * Reads a boat's riders into the inputs of the flight balance. kind maps an entity's type to one
 * of the seven engine kinds. engines folds the boat's living direct riders of those kinds into an
 * Engines total. load counts the riders that weigh on the boat. A mob of an engine type seated
 * directly in the boat therefore adds lift and no weight, while the same mob riding on another
 * passenger adds weight and no lift. Neither method keeps state: each reads the passengers at the
 * time of the call.
 */
package fr.ixrerix.sanctuary.boats;

import fr.ixrerix.sanctuary.cosmetics.FamiliarEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;

/**
 * Recognises the entity types accepted as flight engines.
 */
public final class FlightMotors {
    private FlightMotors() {
    }

    /**
     * Compares the exact type by identity, so any type other than the seven listed yields null,
     * and callers in this class read null as "not an engine".
     */
    public static FlightBalance.Kind kind(Entity entity) {
        EntityType<?> type = entity.getType();
        if (type == EntityTypes.CHICKEN) {
            return FlightBalance.Kind.CHICKEN;
        }
        if (type == EntityTypes.BAT) {
            return FlightBalance.Kind.BAT;
        }
        if (type == EntityTypes.PARROT) {
            return FlightBalance.Kind.PARROT;
        }
        if (type == EntityTypes.BEE) {
            return FlightBalance.Kind.BEE;
        }
        if (type == EntityTypes.BLAZE) {
            return FlightBalance.Kind.BLAZE;
        }
        if (type == EntityTypes.ALLAY) {
            return FlightBalance.Kind.ALLAY;
        }
        if (type == EntityTypes.BREEZE) {
            return FlightBalance.Kind.BREEZE;
        }
        return null;
    }

    public static FlightBalance.Engines engines(AbstractBoat boat) {
        FlightBalance.Engines engines = FlightBalance.Engines.NONE;
        // Night needs both a dimension with sky light and darkness outside, so in a dimension
        // without sky light bats always get their day role.
        boolean night = boat.level().dimensionType().hasSkyLight() && boat.level().isDarkOutside();
        // Only direct passengers are scanned, so an engine carried on another rider adds no lift.
        for (Entity rider : boat.getPassengers()) {
            FlightBalance.Kind kind = kind(rider);
            if (kind != null && rider.isAlive()) {
                engines = engines.add(kind, night);
            }
        }
        return engines;
    }

    public static int load(AbstractBoat boat) {
        int weight = 0;
        // getIndirectPassengers also reaches riders of riders, so stacked passengers are weighed
        // too.
        for (Entity entity : boat.getIndirectPassengers()) {
            // Dead riders, non-living entities and spectators weigh nothing, nor does an engine
            // seated directly in this boat. For example, two chickens and a player in the boat
            // give an engine count of 2 and a load of 1.
            if (entity.isAlive()
                    && entity instanceof LivingEntity
                    && (!(entity instanceof Player p) || !p.isSpectator())
                    && (entity.getVehicle() != boat || kind(entity) == null)) {
                // Familiars are judged by how they look rather than by Mob.isBaby, and babies add
                // no weight.
                boolean baby = entity instanceof FamiliarEntity f
                        ? f.babyAppearance()
                        : entity instanceof Mob mob && mob.isBaby();
                if (!baby) {
                    weight++;
                }
            }
        }
        return weight;
    }
}
