// Stand-in for Minecraft's SpeleothemThickness: only what Sanctuary calls.
package net.minecraft.world.level.block.state.properties;

public enum SpeleothemThickness {
    TIP_MERGE, TIP, FRUSTUM, MIDDLE, BASE
}
