// Stand-in for Minecraft's Axis: only what Sanctuary calls.
package com.mojang.math;

public class Axis {
}
