// Stand-in for Minecraft's UseOnContext: only what Sanctuary calls.
package net.minecraft.world.item.context;

public class UseOnContext {
    private final net.minecraft.world.level.Level level;
    private final net.minecraft.world.entity.player.Player player;
    private final net.minecraft.world.InteractionHand hand;
    private final net.minecraft.world.item.ItemStack itemStack;
    private final net.minecraft.world.phys.BlockHitResult hitResult;

    public UseOnContext(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand, net.minecraft.world.item.ItemStack itemStack, net.minecraft.world.phys.BlockHitResult hitResult) {
        this.level = level;
        this.player = player;
        this.hand = hand;
        this.itemStack = itemStack;
        this.hitResult = hitResult;
    }

    public net.minecraft.world.level.Level getLevel() {
        return level;
    }

    public net.minecraft.world.entity.player.Player getPlayer() {
        return player;
    }

    public net.minecraft.world.item.ItemStack getItemInHand() {
        return itemStack;
    }

    public net.minecraft.core.BlockPos getClickedPos() {
        return hitResult.getBlockPos();
    }

    public net.minecraft.core.Direction getClickedFace() {
        return hitResult.getDirection();
    }

    public net.minecraft.world.phys.Vec3 getClickLocation() {
        return hitResult.getLocation();
    }

    public net.minecraft.core.Direction getHorizontalDirection() {
        return player == null ? net.minecraft.core.Direction.NORTH : player.getDirection();
    }
}
