// Stand-in for Minecraft's AbstractHorse: only what Sanctuary calls.
package net.minecraft.world.entity.animal.equine;

import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.SlotAccess;

public class AbstractHorse extends net.minecraft.world.entity.animal.Animal {
    private EntityReference<LivingEntity> owner;
    private boolean tamed;

    protected AbstractHorse() { super(); }
    public EntityReference<LivingEntity> getOwnerReference() { return owner; }
    public boolean isTamed() { return tamed; }
    public int getInventoryColumns() { return 0; }
    /**
     * Every slot gives SlotAccess.NULL here, unlike Minecraft's horse inventory.
     */
    public SlotAccess getSlot(int slot) { return SlotAccess.NULL; }
}
