// Stand-in for Blaze3D's RenderTarget: only what Sanctuary calls.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
}
