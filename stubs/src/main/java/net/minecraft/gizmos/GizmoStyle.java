// Stand-in for Minecraft's GizmoStyle: only what Sanctuary calls.
package net.minecraft.gizmos;

public class GizmoStyle {
}
