// Stand-in for Fabric's Event: only what Sanctuary calls.
package net.fabricmc.fabric.api.event;

public class Event<T> {
}
