// Stand-in for Minecraft's GizmoStyle: only what Sanctuary calls.
package net.minecraft.gizmos;

public record GizmoStyle(int stroke, float strokeWidth, int fill) {
    public static GizmoStyle stroke(int color, float width) { return new GizmoStyle(color, width, 0); }
    public static GizmoStyle fill(int color) { return new GizmoStyle(0, 0, color); }
}
