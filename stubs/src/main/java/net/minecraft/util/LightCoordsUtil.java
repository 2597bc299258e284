// Stand-in for Minecraft's LightCoordsUtil: packs block and sky light (0-15) into one int, as the host does.
package net.minecraft.util;

public final class LightCoordsUtil {
    private LightCoordsUtil() {
    }

    public static int pack(int block, int sky) {
        return block << 4 | sky << 20;
    }

    public static int block(int packed) {
        return packed >>> 4 & 0xF;
    }

    public static int sky(int packed) {
        return packed >>> 20 & 0xF;
    }
}
