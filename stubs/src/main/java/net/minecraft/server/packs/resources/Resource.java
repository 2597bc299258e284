// Stand-in for Minecraft's Resource: only what Sanctuary calls.
package net.minecraft.server.packs.resources;

public class Resource {
}
