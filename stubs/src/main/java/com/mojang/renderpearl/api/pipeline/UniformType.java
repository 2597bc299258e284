// Stand-in for Blaze3D's UniformType: only what Sanctuary calls.
package com.mojang.renderpearl.api.pipeline;

public class UniformType {
}
