// Stand-in for Minecraft's Wolf: only what Sanctuary calls.
package net.minecraft.world.entity.animal.wolf;

public class Wolf extends net.minecraft.world.entity.TamableAnimal implements net.minecraft.world.entity.NeutralMob {
    public Wolf(net.minecraft.world.entity.EntityType<? extends Wolf> type, net.minecraft.world.level.Level level) { super(type, level); }
}
