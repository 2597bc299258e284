// Stand-in for Blaze3D's DepthStencilState: only what Sanctuary calls.
package com.mojang.renderpearl.api.pipeline;

public class DepthStencilState {
}
