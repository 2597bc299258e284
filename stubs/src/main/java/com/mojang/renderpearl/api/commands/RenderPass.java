// Stand-in for Blaze3D's RenderPass: only what Sanctuary calls.
package com.mojang.renderpearl.api.commands;

public class RenderPass {
}
