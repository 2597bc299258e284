// Stand-in for Minecraft's PotentSulfurState: only what Sanctuary calls.
package net.minecraft.world.level.block.state.properties;

public enum PotentSulfurState {
    DORMANT
}
