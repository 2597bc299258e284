// Stand-in for Minecraft's CombatTracker: only what Sanctuary calls.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.LivingEntity;

public class CombatTracker {
    private final LivingEntity mob;
    public CombatTracker(LivingEntity mob) { this.mob = mob; }
    /**
     * Always generic here; Minecraft words it from recorded hits.
     */
    public net.minecraft.network.chat.Component getDeathMessage() { return net.minecraft.network.chat.Component.translatable("death.attack.generic", mob.getDisplayName()); }
}
