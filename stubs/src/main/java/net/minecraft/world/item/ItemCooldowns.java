// Stand-in for Minecraft's ItemCooldowns: only what Sanctuary calls (cooldowns by item, without time passing).
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
    private final Map<Object, Integer> cooldowns = new HashMap<>();

    /**
     * No cooldown is ever added here, so this is always false.
     */
    public boolean isOnCooldown(ItemStack stack) { return cooldowns.containsKey(stack.getItem()); }
}
