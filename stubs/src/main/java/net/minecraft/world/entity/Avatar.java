// Stand-in for Minecraft's Avatar: only what Sanctuary calls.
package net.minecraft.world.entity;

public class Avatar extends net.minecraft.world.entity.LivingEntity {
    protected Avatar(EntityType<? extends LivingEntity> type, net.minecraft.world.level.Level level) { super(type, level); }
}
