// Stand-in for Minecraft's TooltipFlag: whether tooltips are advanced (F3+H).
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag NORMAL = () -> false;

    boolean isAdvanced();
}
