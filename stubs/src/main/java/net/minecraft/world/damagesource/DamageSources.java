// Stand-in for Minecraft's DamageSources: only what Sanctuary calls (each source carries its type key and entities).
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    public DamageSource generic() { return new DamageSource(DamageTypes.GENERIC); }
    public DamageSource playerAttack(Player player) { return new DamageSource(DamageTypes.PLAYER_ATTACK, player, player); }
    public DamageSource mobAttack(LivingEntity mob) { return new DamageSource(DamageTypes.MOB_ATTACK, mob, mob); }
    public DamageSource indirectMagic(Entity source, Entity cause) { return new DamageSource(DamageTypes.INDIRECT_MAGIC, source, cause); }
    public DamageSource sonicBoom(Entity cause) { return new DamageSource(DamageTypes.SONIC_BOOM, cause, cause); }
    public DamageSource thrown(Entity projectile, Entity thrower) { return new DamageSource(DamageTypes.THROWN, projectile, thrower); }
}
