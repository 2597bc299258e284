// Stand-in for Blaze3D's IconSet: the window icon set, only what Sanctuary hooks.
package com.mojang.blaze3d.platform;

public enum IconSet {
    RELEASE, SNAPSHOT;

    /**
     * Always empty in this stub; Minecraft returns the window icon files.
     */
    public java.util.List<net.minecraft.server.packs.resources.IoSupplier<java.io.InputStream>> getStandardIcons(net.minecraft.server.packs.PackResources resources) throws java.io.IOException {
        return java.util.List.of();
    }
}
