// Stand-in for Fabric's ExtendedMenuProvider: only what Sanctuary calls.
package net.fabricmc.fabric.api.menu.v1;

public class ExtendedMenuProvider<T> {
}
