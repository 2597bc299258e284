// Stand-in for Minecraft's SignBlockEntity: only what Sanctuary calls.
package net.minecraft.world.level.block.entity;

public class SignBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity {
    /**
     * Always blank here; Minecraft returns the stored front or back text.
     */
    public SignText getText(SignTextSlot slot) { return new SignText(); }
}
