// Stand-in for Minecraft's BooleanOp: only what Sanctuary calls.
package net.minecraft.world.phys.shapes;

public interface BooleanOp {
    BooleanOp ONLY_FIRST = (first, second) -> first && !second;

    boolean apply(boolean first, boolean second);
}
