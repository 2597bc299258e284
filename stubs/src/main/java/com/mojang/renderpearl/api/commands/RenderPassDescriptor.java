// Stand-in for Blaze3D's RenderPassDescriptor: only what Sanctuary calls.
package com.mojang.renderpearl.api.commands;

public class RenderPassDescriptor {
}
