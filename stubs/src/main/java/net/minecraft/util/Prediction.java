// Stand-in for Minecraft's Prediction: only what Sanctuary calls.
package net.minecraft.util;

public class Prediction {
}
