// Stand-in for Blaze3D's ColorTargetState: only what Sanctuary calls.
package com.mojang.renderpearl.api.pipeline;

public class ColorTargetState {
}
