// Stand-in for Minecraft's Prediction: only what Sanctuary calls.
package net.minecraft.util;

public enum Prediction {
    SERVER_ONLY, CLIENT_AND_SERVER;
}
