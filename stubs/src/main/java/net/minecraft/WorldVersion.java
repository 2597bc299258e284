// Stand-in for Minecraft's WorldVersion: only what Sanctuary calls.
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

public interface WorldVersion {
    DataVersion dataVersion();
    /**
     * A fixed name here; Minecraft gives the game version's own name.
     */
    default String name() { return "stand-in"; }
}
