// Stand-in for Fabric's ModContainer: only what Sanctuary calls.
package net.fabricmc.loader.api;

public class ModContainer {
}
