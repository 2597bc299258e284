// Stand-in for Minecraft's EntityDataSerializers: only what Sanctuary calls.
package net.minecraft.network.syncher;

/**
 * These serializers are bare markers and write nothing.
 */
public class EntityDataSerializers {
    public static final EntityDataSerializer<Byte> BYTE = new EntityDataSerializer<>();
    public static final EntityDataSerializer<Boolean> BOOLEAN = new EntityDataSerializer<>();
    public static final EntityDataSerializer<net.minecraft.world.item.ItemStack> ITEM_STACK = new EntityDataSerializer<>();
}
