// Stand-in for Minecraft's Pig: only what Sanctuary calls.
package net.minecraft.world.entity.animal.pig;

public class Pig extends net.minecraft.world.entity.animal.Animal {
    public Pig(net.minecraft.world.entity.EntityType<? extends Pig> type, net.minecraft.world.level.Level level) { super(type, level); }
}
