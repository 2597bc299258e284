// Stand-in for Minecraft's EnchantmentEffectComponents: only what Sanctuary calls.
package net.minecraft.world.item.enchantment;

public class EnchantmentEffectComponents {
    public static final net.minecraft.core.component.DataComponentType<net.minecraft.util.Unit> PREVENT_EQUIPMENT_DROP = net.minecraft.core.component.DataComponentType.named("prevent_equipment_drop");
}
