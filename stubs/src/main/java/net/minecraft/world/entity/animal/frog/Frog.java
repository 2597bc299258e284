// Stand-in for Minecraft's Frog: only what Sanctuary calls.
package net.minecraft.world.entity.animal.frog;

public class Frog extends net.minecraft.world.entity.animal.Animal {
    public Frog(net.minecraft.world.entity.EntityType<? extends Frog> type, net.minecraft.world.level.Level level) { super(type, level); }
}
