// Stand-in for Minecraft's InventoryMenu: only what Sanctuary calls.
package net.minecraft.world.inventory;

public class InventoryMenu extends AbstractContainerMenu {
    private final net.minecraft.world.entity.player.Player owner;

    public InventoryMenu(net.minecraft.world.entity.player.Inventory inventory, boolean active, net.minecraft.world.entity.player.Player owner) {
        super(null, 0);
        this.owner = owner;
        // As the host lays them out: crafting result 0, the 2x2 grid 1-4, armor 5-8 (head first), inventory 9-44, offhand 45.
        net.minecraft.world.SimpleContainer crafting = new net.minecraft.world.SimpleContainer(5);
        // Unlike the game's result slot, slot 0 is plain here: it takes items and crafts nothing.
        for (int slot = 0; slot < 5; slot++) addSlot(new Slot(crafting, slot, 98 + slot % 2 * 18, 18 + slot / 2 * 18));
        for (int slot = 0; slot < 4; slot++) addSlot(armorSlot(inventory, 39 - slot, 8 + slot * 18, WORN.get(slot)));
        addStandardInventorySlots(inventory, 8, 84);
        addSlot(new Slot(inventory, 40, 77, 62));
    }

    /** What is worn in the head, chest, legs and feet slots, by item name (the game reads it from the item's equippable data). */
    private static final java.util.List<java.util.List<String>> WORN = java.util.List.of(java.util.List.of("_helmet", "_head", "_skull", "carved_pumpkin"),
            java.util.List.of("_chestplate", "elytra"), java.util.List.of("_leggings"), java.util.List.of("_boots"));

    /** An armor slot takes one item that is worn there. */
    private static Slot armorSlot(net.minecraft.world.Container inventory, int index, int y, java.util.List<String> worn) {
        return new Slot(inventory, index, 8, y) {
            @Override
            public boolean mayPlace(net.minecraft.world.item.ItemStack stack) {
                String name = String.valueOf(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()));
                return worn.stream().anyMatch(name::endsWith);
            }

            @Override
            public int getMaxStackSize() {
                return 1;
            }
        };
    }

    @Override
    public boolean stillValid(net.minecraft.world.entity.player.Player player) {
        return true;
    }

    @Override
    public net.minecraft.world.item.ItemStack quickMoveStack(net.minecraft.world.entity.player.Player player, int index) {
        // Moves nothing here, unlike the game.
        return net.minecraft.world.item.ItemStack.EMPTY;
    }
}
