// Stand-in for Fabric's PlayerLookup: only what Sanctuary calls.
package net.fabricmc.fabric.api.networking.v1;

public class PlayerLookup {
}
