// Stand-in for Fabric's FabricCreativeModeTabOutput: only what Sanctuary calls.
package net.fabricmc.fabric.api.creativetab.v1;

public class FabricCreativeModeTabOutput {
}
