// Stand-in for Minecraft's DensityVolume: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.densityfunction;

public record DensityVolume(int sizeX, int sizeY, int sizeZ, int originX, int originY, int originZ,
                            int stepX, int stepY, int stepZ) {
    public int size() {
        return sizeX * sizeY * sizeZ;
    }
}
