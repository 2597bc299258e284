// Stand-in for Blaze3D's BindGroupLayout: only what Sanctuary calls.
package com.mojang.renderpearl.api.pipeline;

public class BindGroupLayout {
}
