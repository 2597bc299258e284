// Stand-in for Blaze3D's CompareOp: only what Sanctuary calls.
package com.mojang.renderpearl.api.pipeline;

public class CompareOp {
}
