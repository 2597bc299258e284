// Stand-in for Blaze3D's TextureTarget: only what Sanctuary calls.
package com.mojang.blaze3d.pipeline;

public class TextureTarget {
}
