// Stand-in for Blaze3D's PrimitiveTopology: only what Sanctuary calls.
package com.mojang.renderpearl.api.pipeline;

public class PrimitiveTopology {
}
