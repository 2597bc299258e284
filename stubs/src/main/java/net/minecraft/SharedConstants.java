// Stand-in for Minecraft's SharedConstants: only what Sanctuary calls.
package net.minecraft;

public class SharedConstants {
    public static boolean DEBUG_DISABLE_FEATURES = false;

    /**
     * A fixed data version here; Minecraft reports the running game's.
     */
    public static net.minecraft.WorldVersion getCurrentVersion() {
        return () -> new net.minecraft.world.level.storage.DataVersion(4700);
    }
}
