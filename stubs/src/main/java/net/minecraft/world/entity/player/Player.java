// Stand-in for Minecraft's Player: only what Sanctuary calls.
package net.minecraft.world.entity.player;

public abstract class Player extends net.minecraft.world.entity.Avatar {
    private final com.mojang.authlib.GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final net.minecraft.world.food.FoodData foodData = new net.minecraft.world.food.FoodData();
    private final net.minecraft.world.item.ItemCooldowns cooldowns = new net.minecraft.world.item.ItemCooldowns();
    public final net.minecraft.world.inventory.InventoryMenu inventoryMenu;
    public net.minecraft.world.inventory.AbstractContainerMenu containerMenu;
    public int experienceLevel, totalExperience;
    public float experienceProgress;

    public Player(net.minecraft.world.level.Level level, com.mojang.authlib.GameProfile gameProfile) {
        super(net.minecraft.world.entity.EntityTypes.PLAYER, level);
        this.gameProfile = gameProfile;
        if (gameProfile != null && gameProfile.id() != null) setUUID(gameProfile.id());
        this.inventoryMenu = new net.minecraft.world.inventory.InventoryMenu(inventory, !level.isClientSide(), this);
        this.containerMenu = inventoryMenu;
    }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public net.minecraft.world.food.FoodData getFoodData() { return foodData; }
    public net.minecraft.world.item.ItemCooldowns getCooldowns() { return cooldowns; }
    public com.mojang.authlib.GameProfile getGameProfile() { return gameProfile; }
    @Override public net.minecraft.network.chat.Component getName() { return net.minecraft.network.chat.Component.literal(gameProfile.name()); }
    public void giveExperienceLevels(int levels) { experienceLevel = Math.max(0, experienceLevel + levels); }
    /**
     * This only adds to the total; Minecraft also raises the progress bar and the levels.
     */
    public void giveExperiencePoints(int points) { totalExperience += points; }
    public int getXpNeededForNextLevel() { return experienceLevel >= 30 ? 112 + (experienceLevel - 30) * 9 : experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2; }
    public boolean isCreative() { return abilities.instabuild; }
    public boolean hasInfiniteMaterials() { return abilities.instabuild; }
    /**
     * Always false here; Minecraft allows it to operators in creative mode.
     */
    public boolean canUseGameMasterBlocks() { return false; }
    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }
    public boolean isScoping() { return false; }
    /**
     * Always true here; Minecraft checks the held tool against blocks that need one.
     */
    public boolean hasCorrectToolForDrops(net.minecraft.world.level.block.state.BlockState state) { return true; }
    public double blockInteractionRange() { return 4.5; }
    public double entityInteractionRange() { return 3.0; }
    public boolean isWithinEntityInteractionRange(net.minecraft.world.entity.Entity entity, double extra) { return isWithinEntityInteractionRange(entity.getBoundingBox(), extra); }
    public boolean isWithinEntityInteractionRange(net.minecraft.world.phys.AABB box, double extra) { double range = entityInteractionRange() + extra; return box.distanceToSqr(getEyePosition()) < range * range; }
    public boolean isWithinBlockInteractionRange(net.minecraft.core.BlockPos pos, double extra) { double range = blockInteractionRange() + extra; return new net.minecraft.world.phys.AABB(pos).distanceToSqr(getEyePosition()) < range * range; }
    public void closeContainer() { containerMenu = inventoryMenu; }
    public java.util.OptionalInt openMenu(net.minecraft.world.MenuProvider provider) { return java.util.OptionalInt.empty(); }
    public net.minecraft.world.entity.item.ItemEntity drop(net.minecraft.world.item.ItemStack stack, boolean randomly, net.minecraft.util.Prediction prediction) { return null; }
    public void sendOverlayMessage(net.minecraft.network.chat.Component message) {}
    /**
     * Always true here; Minecraft refuses when team friendly fire forbids it.
     */
    public boolean canHarmPlayer(Player other) { return true; }
    @Override public boolean isSpectator() { return false; }

    /**
     * Always true here; Minecraft requires build permission or an adventure-mode placement rule.
     */
    public boolean mayUseItemAt(net.minecraft.core.BlockPos pos, net.minecraft.core.Direction face, net.minecraft.world.item.ItemStack stack) {
        return true;
    }

    /**
     * Always false here; Minecraft restricts actions by game mode.
     */
    public boolean blockActionRestricted(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.world.level.GameType gameType) {
        return false;
    }
    public void awardStat(net.minecraft.resources.Identifier stat) {}
    public net.minecraft.world.item.ItemStack getProjectile(net.minecraft.world.item.ItemStack weapon) {
        // Any arrow in any slot is taken; Minecraft checks what the weapon accepts and looks in
        // the hands first.
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) if (inventory.getItem(slot).is(net.minecraft.world.item.Items.ARROW)) return inventory.getItem(slot);
        return hasInfiniteMaterials() ? new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.ARROW) : net.minecraft.world.item.ItemStack.EMPTY;
    }
}
