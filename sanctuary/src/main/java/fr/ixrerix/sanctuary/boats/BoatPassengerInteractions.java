package fr.ixrerix.sanctuary.boats;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;

/** Rules shared by player interactions aimed at animals riding boats. */
public final class BoatPassengerInteractions {
    private BoatPassengerInteractions() {}

    /**
     * Whether a player and a mob ride the same boat, the mob not being the player's own mount.
     */
    public static boolean aboardTogether(Entity attacker, Entity victim) {
        // True only when the attacker's outermost vehicle is the very boat the mob sits in
        // directly. A player who is riding that mob is excluded.
        return attacker instanceof Player
                && victim instanceof Mob
                && attacker.getVehicle() != victim
                && victim.getVehicle() instanceof AbstractBoat boat
                && attacker.getRootVehicle() == boat;
    }
}
