// Stand-in for Minecraft's Abilities: only what Sanctuary calls.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean flying, mayfly, instabuild, mayBuild = true;
}
