// Stand-in for Minecraft's ClientLevel: only what Sanctuary calls.
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
