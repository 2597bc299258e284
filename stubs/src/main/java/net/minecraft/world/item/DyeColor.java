// Stand-in for Minecraft's DyeColor: only what Sanctuary calls.
package net.minecraft.world.item;

/**
 * getMapColor always gives NONE and getTextColor gives 0, unlike the game's per-color values.
 */
public enum DyeColor implements net.minecraft.util.StringRepresentable {
    WHITE, ORANGE, MAGENTA, LIGHT_BLUE, YELLOW, LIME, PINK, GRAY, LIGHT_GRAY, CYAN, PURPLE, BLUE, BROWN, GREEN, RED, BLACK;

    public int getId() {
        return ordinal();
    }

    public String getName() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    @Override
    public String getSerializedName() {
        return getName();
    }

    public net.minecraft.world.level.material.MapColor getMapColor() {
        return net.minecraft.world.level.material.MapColor.NONE;
    }

    public int getTextColor() { return 0; }
}
