// Stand-in for Minecraft's MapColor: only what Sanctuary calls.
package net.minecraft.world.level.material;

public class MapColor {

    public static final MapColor NONE = new MapColor(0, 0);

    public static final MapColor WATER = new MapColor(12, 0x4040FF);

    public final int id;

    public final int col;

    public MapColor(int id, int col) {
        this.id = id;
        this.col = col;
    }

    /** The id times four plus the brightness, as map item data stores it. */
    public byte getPackedId(Brightness brightness) {
        return (byte) (id << 2 | brightness.id);
    }

    /**
     * Always 0 here; Minecraft returns the shaded colour.
     */
    public static int getColorFromPackedId(int packedId) {
        return 0;
    }

    public enum Brightness {
        LOW(0), NORMAL(1), HIGH(2), LOWEST(3);

        public final int id;

        Brightness(int id) {
            this.id = id;
        }
    }
}
