/*
 * Registers a test crop and calls CompanionProduction.cropRoll 400 times with a seeded random at a
 * fixed field. It counts how often a nearby attuned bee companion forces the result to 0. The
 * world's CROPS attachment holds a JSON journal of growth cycles: the crop id is recorded there,
 * and an unreadable journal is left as it was and disables the bonus. The harvest test checks that
 * an unripe crop or a held non-hoe leaves the crop and the seed stack unchanged.
 */
package fr.ixrerix.sanctuary.companion;

import static org.junit.jupiter.api.Assertions.*;

import fr.ixrerix.sanctuary.inventory.AccessoryAccess;
import fr.ixrerix.sanctuary.progression.ProgressRecord;
import fr.ixrerix.sanctuary.progression.SanctuaryWorld;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Bee production (the growth roll CompanionCropMixin hands to CompanionProduction.cropRoll) and bee harvest. */
class CompanionProductionTest {
    /**
     * Registering once in a static field gives the block the id "croptest:crop" that the journal
     * records.
     */
    private static final CropBlock CROP = Registry.register(BuiltInRegistries.BLOCK,
            Identifier.fromNamespaceAndPath("croptest", "crop"), new CropBlock(BlockBehaviour.Properties.of()));
    private static final BlockPos FIELD = new BlockPos(2, 64, 2);

    private static SanctuaryWorld.Player bee(SanctuaryWorld world) {
        SanctuaryWorld.Player p = world.player(ProgressRecord.INITIAL);
        // The player stands one block from the centre of the field block.
        p.setPos(2.5, 64, 3.5);
        AccessoryAccess.of(p).setItem(0, new ItemStack(new SpawnEggItem(EntityTypes.BEE, new Item.Properties())));
        CompanionService.tick(p);
        // The clock is advanced past the equip time without a second tick, which is enough since
        // the passive reads the elapsed time.
        p.tickCount += CompanionService.config(p).equipSeconds() * 20;
        return p;
    }

    private static int forcedRolls(SanctuaryWorld world, int age) {
        // A fixed seed makes the count repeatable. Stone gets its final argument of 5 back
        // unchanged below, so with 1 passed here, a 0 result can only be a forced roll.
        RandomSource random = RandomSource.create(7L);
        int forced = 0;
        for (int i = 0; i < 400; i++)
            if (CompanionProduction.cropRoll(world.overworld, FIELD, CROP.getStateForAge(age), random, 2, 1) == 0) forced++;
        return forced;
    }

    @Test
    void beeNearAFreshCropSometimesForcesItsGrowthRoll(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir);
        bee(world);
        int forced = forcedRolls(world, 0);
        // About one roll in ten over 400 rolls is roughly 40 forced rolls; the bounds of 10 and 80
        // leave room for chance.
        assertTrue(forced > 10 && forced < 80, "about one roll in ten is forced: " + forced);
        assertTrue(world.overworld.getAttached(CompanionProduction.CROPS).contains("croptest:crop"));
    }

    @Test
    void noBonusWithoutAValidCycle(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir);
        assertEquals(0, forcedRolls(world, 0), "no bee companion near the crop");
        SanctuaryWorld.Player p = bee(world);
        // Age 3 is past fresh planting, so no cycle starts and no roll is forced.
        assertEquals(0, forcedRolls(world, 3), "a cycle only starts on a freshly planted crop");
        assertEquals(5, CompanionProduction.cropRoll(world.overworld, FIELD, Blocks.STONE.defaultBlockState(), RandomSource.create(1L), 2, 5));
        // Moving the owner to (20, 64, 20) puts the bee out of range; the player is moved back
        // before the journal check.
        p.setPos(20, 64, 20);
        assertEquals(0, forcedRolls(world, 0), "the bee's owner is out of range");
        p.setPos(2.5, 64, 3.5);
        // This schema 2 journal is not read as valid: the bonus stops, and the stored text is kept
        // as it was.
        world.overworld.setAttached(CompanionProduction.CROPS, "{\"schema\":2,\"cycles\":{}}");
        assertEquals(0, forcedRolls(world, 0), "an unreadable journal disables the bonus");
        assertEquals("{\"schema\":2,\"cycles\":{}}", world.overworld.getAttached(CompanionProduction.CROPS));
    }

    @Test
    void harvestNeedsARipeCropAndAHoe(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir);
        SanctuaryWorld.Player p = bee(world);
        p.getInventory().setItem(3, new ItemStack(Items.WHEAT_SEEDS, 4));
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WHEAT_SEEDS));
        // Age 3 is unripe, and age 7 is a CropBlock's full growth. The hand holds seeds rather
        // than a hoe, so both attempts fail, leaving the crop in place and all 4 seeds in slot 3.
        world.blocks.put(FIELD, CROP.getStateForAge(3));
        assertFalse(CompanionHarvest.harvest(p, FIELD));
        world.blocks.put(FIELD, CROP.getStateForAge(7));
        assertFalse(CompanionHarvest.harvest(p, FIELD), "not a hoe");
        assertEquals(CROP.getStateForAge(7), world.blocks.get(FIELD));
        assertEquals(4, p.getInventory().getItem(3).getCount());
    }
}
