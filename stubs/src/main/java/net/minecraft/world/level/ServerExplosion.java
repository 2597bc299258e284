// Stand-in for Minecraft's ServerExplosion: only what Sanctuary calls.
package net.minecraft.world.level;

public class ServerExplosion {
    private net.minecraft.world.entity.Entity source;
}
