// Stand-in for Minecraft's PreferredGraphicsApi: only what Sanctuary calls.
package net.minecraft.client;

public class PreferredGraphicsApi {
}
