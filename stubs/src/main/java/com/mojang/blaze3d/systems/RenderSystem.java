// Stand-in for Blaze3D's RenderSystem: only what Sanctuary calls.
package com.mojang.blaze3d.systems;

public class RenderSystem {
}
