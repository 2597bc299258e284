// Stand-in for Fabric's ItemTooltipCallback: only what Sanctuary calls.
package net.fabricmc.fabric.api.client.item.v1;

public class ItemTooltipCallback {
}
