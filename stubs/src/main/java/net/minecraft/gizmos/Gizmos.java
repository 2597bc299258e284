// Stand-in for Minecraft's Gizmos: only what Sanctuary calls.
package net.minecraft.gizmos;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Gizmos {
    /** Gizmos emitted inside the try-with-resources block belong to the current tick. */
    public static final class TemporaryCollection implements AutoCloseable { @Override public void close() { } }
    public static GizmoProperties line(Vec3 from, Vec3 to, int color, float width) { return new GizmoProperties(); }
    public static GizmoProperties cuboid(AABB box, GizmoStyle style) { return new GizmoProperties(); }
    /** The first corner of every rect emitted (kept so the tests can see what was drawn). */
    public static final java.util.List<Vec3> RECTS = new java.util.concurrent.CopyOnWriteArrayList<>();
    public static GizmoProperties rect(Vec3 from, Vec3 to, net.minecraft.core.Direction face, GizmoStyle style) { RECTS.add(from); return new GizmoProperties(); }
    public static GizmoProperties billboardTextOverBlock(String text, net.minecraft.core.BlockPos pos, int line, int color, float scale) { return new GizmoProperties(); }
}
