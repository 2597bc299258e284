/*
 * Test terrain shared by the structure planners' tests: one class answers the terrain queries of
 * six planners from a single disc. Every query goes through owns, which tests the distance to the
 * origin, so solidity, surface height, open air and city ground all agree at the rim.
 */
package fr.ixrerix.sanctuary.worldgen;

import fr.ixrerix.sanctuary.worldgen.city.LostCityPlanner;
import fr.ixrerix.sanctuary.worldgen.city.LostCityPlanner16;
import fr.ixrerix.sanctuary.worldgen.city.LostCityUnderground22;
import fr.ixrerix.sanctuary.worldgen.heritage.HeritagePlanner19;
import fr.ixrerix.sanctuary.worldgen.mineral.MineralSanctuaryPlanner23;
import fr.ixrerix.sanctuary.worldgen.ruins.RuinsPlanner17;
import fr.ixrerix.sanctuary.worldgen.transit.TransitPlanner21;

/**
 * Test terrain for the structure planners: a dry disc island around the origin whose ground
 * slopes gently from y 200 at the centre down to its rim, solid from y 30 up to the surface.
 */
public class DiscTerrain implements RuinsPlanner17.Terrain, HeritagePlanner19.Terrain, TransitPlanner21.Terrain,
        MineralSanctuaryPlanner23.Terrain, LostCityUnderground22.Terrain, LostCityPlanner16.Terrain {
    private final int radius;
    private final boolean protectedEverywhere;

    public DiscTerrain(int diameter) {
        this(diameter, false);
    }

    public DiscTerrain(int diameter, boolean protectedEverywhere) {
        this.radius = diameter / 2;
        this.protectedEverywhere = protectedEverywhere;
    }

    public boolean owns(int x, int z) {
        return Math.hypot(x, z) < radius;
    }

    public int surfaceY(int x, int z) {
        // Drops one block per 16 blocks of distance: at (160, 0) the surface is 200 - 10 = 190.
        // Outside the disc -1 marks that there is no ground.
        return owns(x, z) ? 200 - (int) (Math.hypot(x, z) / 16) : -1;
    }

    public boolean solid(int x, int y, int z) {
        return owns(x, z) && y >= 30 && y <= surfaceY(x, z);
    }

    public boolean protectedAt(int x, int y, int z) {
        return protectedEverywhere;
    }

    public boolean exteriorAir(int x, int y, int z, int dx, int dz) {
        // Looks one step sideways by (dx, dz) at the same height, so a neighbour outside the disc
        // or above its surface counts as open air.
        return !solid(x + dx, y, z + dz);
    }

    public LostCityPlanner.Ground ground(int x, int z) {
        int top = surfaceY(x, z);
        // The floor is set 30 below the surface; outside the disc the top is -1 and the floor -31.
        return new LostCityPlanner.Ground(top, top - 30, owns(x, z), protectedEverywhere);
    }
}
