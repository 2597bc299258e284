/*
 * Exercises mob head equipment through Fabric's UseEntityCallback, using a player and a test mob
 * that owns a MobHeadEquipment slot. A sneaking click with a held item moves one of them onto the
 * mob's head and into its appearance attachment. An empty-hand click returns it to the inventory.
 * A click without sneaking passes, equip refuses out of reach, and drop empties the slot. The last
 * test uses a thundering level and checks that lightningTarget aims just above the block position
 * of a rod worn on the head.
 */
package fr.ixrerix.sanctuary.cosmetics;

import static org.junit.jupiter.api.Assertions.*;

import fr.ixrerix.sanctuary.progression.ProgressRecord;
import fr.ixrerix.sanctuary.progression.SanctuaryWorld;
import java.nio.file.Path;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LightningRodBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.EntityHitResult;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Mob head equipment: shift + right-click puts the held item on a mob's head, and takes it back. */
class MobHeadTest {
    /** A mob with the head slot the MobHeadEquipment mixin gives every mob. */
    static final class HeadMob extends Mob implements HeadEquipment.Access {
        /**
         * One slot per mob, returned by the accessor each time, so items put on the head persist
         * between calls.
         */
        private final MobHeadEquipment head = new MobHeadEquipment(this);
        HeadMob(SanctuaryWorld world) { this(world.overworld); }
        /**
         * Both test constructors end here and use the blaze entity type.
         */
        HeadMob(Level level) { super(EntityTypes.BLAZE, level); }
        @Override public MobHeadEquipment sanctuary$mobHead() { return head; }
    }

    /**
     * Invokes every registered listener as the game would for a right-click on the mob; the
     * combined result is returned.
     */
    private static InteractionResult click(SanctuaryWorld world, SanctuaryWorld.Player p, Mob mob) {
        return UseEntityCallback.EVENT.invoker().interact(p, world.overworld, InteractionHand.MAIN_HAND, mob, new EntityHitResult(mob));
    }

    @Test
    void heldItemGoesOnTheMobsHeadAndComesBack(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir);
        SanctuaryWorld.Player p = world.player(ProgressRecord.INITIAL);
        // The sneaking flag stands in for holding shift, which equipping requires.
        p.sneaking = true;
        HeadMob mob = new HeadMob(world);
        mob.setPos(1, 0, 0);
        // Of the 3 apples, one goes onto the head and 2 stay in hand.
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.APPLE, 3));
        assertEquals(InteractionResult.SUCCESS, click(world, p, mob));
        assertTrue(HeadEquipment.get(mob).is(Items.APPLE));
        assertEquals(1, HeadEquipment.get(mob).getCount());
        assertEquals(2, p.getMainHandItem().getCount());
        assertTrue(mob.getAttached(AccessoryService.APPEARANCE).head().is(Items.APPLE), "shown to clients");
        // The hand still holds 2 apples, so this click leaves the head item in place.
        click(world, p, mob);
        assertTrue(HeadEquipment.get(mob).is(Items.APPLE), "no swap while the hand is full");
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // With an empty hand the head item comes back and lands in inventory slot 0.
        click(world, p, mob);
        assertTrue(HeadEquipment.get(mob).isEmpty());
        assertTrue(p.getInventory().getItem(0).is(Items.APPLE));
    }

    @Test
    void onlyAShiftClickInReachEquips(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir);
        SanctuaryWorld.Player p = world.player(ProgressRecord.INITIAL);
        HeadMob mob = new HeadMob(world);
        mob.setPos(1, 0, 0);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.APPLE));
        // Without sneaking the callback passes, leaving normal interaction to the game.
        assertEquals(InteractionResult.PASS, click(world, p, mob));
        p.sneaking = true;
        // At 40 blocks the mob is out of reach and equip returns false.
        mob.setPos(40, 0, 0);
        assertFalse(MobHeadService.equip(p, mob));
        assertTrue(HeadEquipment.get(mob).isEmpty());
        mob.setPos(1, 0, 0);
        assertTrue(MobHeadService.equip(p, mob));
        // Drop is called as it would be on the mob's death.
        MobHeadService.drop(mob);
        assertTrue(HeadEquipment.get(mob).isEmpty(), "the head item falls when the mob dies");
    }

    @Test
    void thunderStrikesTheBlockOfAWornLightningRod() {
        // An anonymous level whose only change is that it always reports thunder.
        ServerLevel stormy = new ServerLevel() { @Override public boolean isThundering() { return true; } };
        HeadMob mob = new HeadMob(stormy);
        // Puts the eye at y 64.6; adding 0.25 gives 64.85, so the head-block position is (3, 64,
        // 3).
        mob.setPos(3.5, 64.6 - mob.getEyeHeight(), 3.5);
        HeadEquipment.set(mob, new ItemStack(new BlockItem(new LightningRodBlock(BlockBehaviour.Properties.of()), new Item.Properties())));
        // The search box from (0, 64, 0) to (60, 64, 60) contains the mob's head-block position.
        BlockPos target = MobHeadActions.lightningTarget(stormy, new BlockPos(0, 64, 0), new BlockPos(60, 64, 60));
        // The bolt strikes the block under its target: the worn rod's head-block position.
        assertEquals(BlockPos.containing(mob.getEyePosition().add(0, 0.25, 0)), target.below());
    }
}
