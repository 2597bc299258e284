// Stand-in for the host's GizmoProperties: only what Sanctuary calls.
package net.minecraft.gizmos;

public class GizmoProperties {
    public GizmoProperties setAlwaysOnTop() { return this; }
}
