// Stand-in for Blaze3D's BlendFactor: only what Sanctuary calls.
package com.mojang.renderpearl.api.pipeline;

public class BlendFactor {
}
