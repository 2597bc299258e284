// Stand-in for Minecraft's TicketType: only what Sanctuary calls.
package net.minecraft.server.level;

public class TicketType {
}
