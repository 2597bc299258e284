// Stand-in for Fabric's EventFactory: only what Sanctuary calls.
package net.fabricmc.fabric.api.event;

public class EventFactory {
}
