// Stand-in for Blaze3D's BlendFunction: only what Sanctuary calls.
package com.mojang.renderpearl.api.pipeline;

public class BlendFunction {
}
