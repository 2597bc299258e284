// Stand-in for Minecraft's HeadedModel: only what Sanctuary calls.
package net.minecraft.client.model;

public class HeadedModel {
}
