// Stand-in for Blaze3D's PoseStack: only what Sanctuary calls.
package com.mojang.blaze3d.vertex;

public class PoseStack {
}
