// Stand-in for Minecraft's AbstractChestedHorse: only what Sanctuary calls.
package net.minecraft.world.entity.animal.equine;

public class AbstractChestedHorse extends net.minecraft.world.entity.animal.equine.AbstractHorse {
    private boolean chest;

    public boolean hasChest() {
        return chest;
    }
}
