// Stand-in for Minecraft's TicketType: only what Sanctuary calls.
package net.minecraft.server.level;

public class TicketType {
    private final long timeout;
    private final int flags;

    public TicketType(long timeout, int flags) {
        this.timeout = timeout;
        this.flags = flags;
    }
}
