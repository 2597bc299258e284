// Stand-in for Minecraft's MapBanner: only what Sanctuary calls.
package net.minecraft.world.level.saveddata.maps;

public record MapBanner(net.minecraft.core.BlockPos pos, net.minecraft.world.item.DyeColor color, java.util.Optional<net.minecraft.network.chat.Component> name) {
    /**
     * Always null here; Minecraft's reads the banner block at pos.
     */
    public static MapBanner fromWorld(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        return null;
    }

    public net.minecraft.core.Holder<MapDecorationType> getDecoration() {
        return net.minecraft.core.Holder.direct(new MapDecorationType(net.minecraft.resources.Identifier.withDefaultNamespace(color.getName() + "_banner"), true));
    }
}
