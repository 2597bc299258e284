// Stand-in for Fabric's ExtendedMenuType: only what Sanctuary calls.
package net.fabricmc.fabric.api.menu.v1;

public class ExtendedMenuType {
}
