// Stand-in for Minecraft's ClientAsset: only what Sanctuary calls.
package net.minecraft.core;

public class ClientAsset {
}
