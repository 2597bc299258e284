// Stand-in for Fabric's CreativeModeTabEvents: only what Sanctuary calls.
package net.fabricmc.fabric.api.creativetab.v1;

public class CreativeModeTabEvents {
}
