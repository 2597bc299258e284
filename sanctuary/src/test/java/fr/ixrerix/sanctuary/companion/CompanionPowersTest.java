/*
 * Tests species powers through CompanionActions.prepare and commit, and the starter familiar path
 * driven by payload requests. It also covers armed arrow charges and the passive bonuses and
 * alerts of an attuned companion. Attunement follows the same order throughout: a spawn egg goes
 * into accessory slot 0, and one service tick starts the clock. tickCount is then advanced by
 * equipSeconds times 20 ticks per second, and where the test needs it a second tick runs the
 * service once attuned. Several tests pin exact numbers for friction, swim speed, effect duration,
 * food and saturation.
 */
package fr.ixrerix.sanctuary.companion;

import static org.junit.jupiter.api.Assertions.*;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.cosmetics.FamiliarService;
import fr.ixrerix.sanctuary.familiar.FamiliarNetwork;
import fr.ixrerix.sanctuary.inventory.AccessoryAccess;
import fr.ixrerix.sanctuary.progression.ProgressRecord;
import fr.ixrerix.sanctuary.progression.SanctuaryWorld;
import fr.ixrerix.sanctuary.progression.StarterCompanions;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Species powers, the armed arrows they grant, and the passive bonuses and alerts of an attuned companion. */
class CompanionPowersTest {
    /**
     * The first tick records the equipped egg, and attunementTakesTheConfiguredTime shows the
     * passive then depends only on the elapsed ticks. The second tick lets the service act on the
     * now-attuned companion before the test starts.
     */
    private static SanctuaryWorld.Player attuned(SanctuaryWorld world, net.minecraft.world.entity.EntityType<?> species) {
        SanctuaryWorld.Player p = world.player(ProgressRecord.INITIAL);
        AccessoryAccess.of(p).setItem(0, new ItemStack(new SpawnEggItem(species, new Item.Properties())));
        CompanionService.tick(p);
        p.tickCount += CompanionService.config(p).equipSeconds() * 20;
        CompanionService.tick(p);
        return p;
    }

    @Test
    void armadilloPowerShellsItsOwner(@TempDir Path dir) {
        SanctuaryWorld.Player p = new SanctuaryWorld(dir).player(ProgressRecord.INITIAL);
        // Preparing only checks the conditions; the shell appears once commit().run() executes.
        CompanionActions.Prepared power = CompanionActions.prepare(p, CompanionType.ARMADILLO, 0);
        assertTrue(power.success());
        assertFalse(CompanionEffects.has(p, CompanionEffects.Kind.SHELL));
        power.commit().run();
        assertTrue(CompanionEffects.has(p, CompanionEffects.Kind.SHELL));
    }

    @Test
    void starterFamiliarsAtWorkRunTheirSpeciesPowerOnTheCompanionKey(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir);
        // Ground beside the players' spot, where a walking familiar is placed.
        for (BlockPos pos : BlockPos.betweenClosed(-3, -1, -3, 3, -1, 3))
            world.overworld.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        SanctuaryWorld.Player chicken = starter(world, "chicken");
        SanctuaryWorld.Player slime = starter(world, "slime");
        SanctuaryWorld.Player zombie = starter(world, "zombie");
        // Lost health and a full food bar set up the zombie's heal, which the HEAL effect check
        // below confirms.
        zombie.setHealth(10);
        zombie.getFoodData().setFoodLevel(20);
        // Captured before activation because the slime's springboard goes into the player's own
        // cell.
        BlockPos springboard = slime.blockPosition();
        for (SanctuaryWorld.Player p : List.of(chicken, slime, zombie)) {
            // In work mode each familiar answers the companion key with "work.activated" on the
            // FamiliarNetwork view, not the companion Snapshot.
            world.receive(p, new CompanionPayloads.Request("activate", 0));
            assertEquals("work.activated", p.last(FamiliarNetwork.View.class).message());
        }
        assertTrue(CompanionEffects.has(chicken, CompanionEffects.Kind.GLIDE));
        assertSame(CompanionSlimeBlock.BLOCK, world.blocks.get(springboard).getBlock());
        assertTrue(CompanionEffects.has(zombie, CompanionEffects.Kind.HEAL));
    }

    /** A player who bought the power, wears the starter egg of that mob with its familiar beside, and set it to work. */
    private static SanctuaryWorld.Player starter(SanctuaryWorld world, String mob) {
        SanctuaryWorld.Player p = world.player(ProgressRecord.INITIAL);
        // Five levels covers the 4-level price checked in the panel tests, so the "buy" request
        // unlocks the power.
        p.setExperienceLevels(5);
        world.receive(p, new CompanionPayloads.Request("buy", 0));
        AccessoryAccess.of(p).setItem(0, StarterCompanions.egg(mob));
        CompanionService.tick(p);
        p.tickCount += CompanionService.config(p).equipSeconds() * 20;
        CompanionService.tick(p);
        // The service retries every 10 ticks until it finds a spot on the ground near the owner.
        for (int attempt = 0; attempt < 20 && FamiliarService.active(p) == null; attempt++, p.tickCount += 10)
            world.tick(FamiliarService.class);
        assertNotNull(FamiliarService.active(p), mob);
        // The "work" request puts the familiar to work, which routes the companion key to the
        // species power.
        world.receive(p, new FamiliarNetwork.Request("work"));
        return p;
    }

    @Test
    void weaponPowersRefuseWithoutTheRightWeapon(@TempDir Path dir) {
        SanctuaryWorld.Player p = new SanctuaryWorld(dir).player(ProgressRecord.INITIAL);
        // With an empty hand the brute and skeleton both stop at the weapon check. With a bow the
        // skeleton gets as far as the ammunition check, while the vindicator and pillager still
        // want a different weapon.
        assertEquals("need_weapon", CompanionActions.prepare(p, CompanionType.PIGLIN_BRUTE, 0).reason());
        assertEquals("need_weapon", CompanionActions.prepare(p, CompanionType.SKELETON, 0).reason());
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BOW));
        assertEquals("need_ammunition", CompanionActions.prepare(p, CompanionType.SKELETON, 0).reason());
        assertEquals("need_weapon", CompanionActions.prepare(p, CompanionType.VINDICATOR, 0).reason());
        assertEquals("need_weapon", CompanionActions.prepare(p, CompanionType.PILLAGER, 0).reason());
    }

    @Test
    void armedArrowSpendsTheChargeOnlyFromTheMatchingWeapon(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir);
        SanctuaryWorld.Player p = world.player(ProgressRecord.INITIAL);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BOW));
        // Arrows in inventory slot 5 give the stray power ammunition to arm.
        p.getInventory().setItem(5, new ItemStack(Items.ARROW, 8));
        CompanionActions.prepare(p, CompanionType.STRAY, 0).commit().run();
        assertEquals(CompanionType.STRAY, CompanionActions.armed(p).type());
        // This arrow records a crossbow as its weapon, so firing it leaves the bow charge armed.
        // The next arrow names a bow and spends the charge.
        CompanionArrows.fired(new Arrow(world.overworld, p, new ItemStack(Items.ARROW), new ItemStack(Items.CROSSBOW)));
        assertNotNull(CompanionActions.armed(p), "a crossbow shot does not use a bow charge");
        CompanionArrows.fired(new Arrow(world.overworld, p, new ItemStack(Items.ARROW), new ItemStack(Items.BOW)));
        assertNull(CompanionActions.armed(p));
    }

    @Test
    void attunedCompanionGivesItsPassiveBonus(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir);
        SanctuaryWorld.Player spider = attuned(world, EntityTypes.CAVE_SPIDER);
        assertEquals(CompanionType.CAVE_SPIDER, CompanionService.passive(spider));
        // The cave spider passive shortens poison from 100 ticks to 80 and leaves slowness at 100.
        assertEquals(80, CompanionPassives.effectDuration(spider, new MobEffectInstance(MobEffects.POISON, 100)));
        assertEquals(100, CompanionPassives.effectDuration(spider, new MobEffectInstance(MobEffects.SLOWNESS, 100)));
        SanctuaryWorld.Player chicken = attuned(world, EntityTypes.CHICKEN);
        CompanionPassives.tick(chicken);
        // The chicken passive raises safe fall distance from its base of 3.0 to 4.0.
        assertEquals(4.0, chicken.getAttributeValue(Attributes.SAFE_FALL_DISTANCE), 1e-9);
        // Unequipped: the bonus is withdrawn on the next tick.
        AccessoryAccess.of(chicken).setItem(0, ItemStack.EMPTY);
        // One service tick after the slot is emptied clears the passive and brings safe fall
        // distance back to 3.0.
        CompanionService.tick(chicken);
        assertNull(CompanionService.passive(chicken));
        assertEquals(3.0, chicken.getAttributeValue(Attributes.SAFE_FALL_DISTANCE), 1e-9);
    }

    @Test
    void attunementTakesTheConfiguredTime(@TempDir Path dir) {
        SanctuaryWorld.Player p = new SanctuaryWorld(dir).player(ProgressRecord.INITIAL);
        AccessoryAccess.of(p).setItem(0, new ItemStack(new SpawnEggItem(EntityTypes.BEE, new Item.Properties())));
        CompanionService.tick(p);
        // The clock is one tick short of the equip time, so there is no passive yet and activate
        // reports "locked".
        p.tickCount += CompanionService.config(p).equipSeconds() * 20 - 1;
        assertNull(CompanionService.passive(p));
        assertEquals("locked", CompanionService.activate(p, 0));
        // Moving the clock on by the last tick is enough for the passive to read BEE, with no
        // further service tick.
        p.tickCount++;
        assertEquals(CompanionType.BEE, CompanionService.passive(p));
    }

    @Test
    void parrotWarnsOfAKnownEnemyAtMostEveryFiveSeconds(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir);
        SanctuaryWorld.Player p = attuned(world, EntityTypes.PARROT);
        var zombie = new net.minecraft.world.entity.monster.zombie.Zombie(EntityTypes.ZOMBIE, world.overworld);
        // Places the zombie 5 blocks east of the player.
        zombie.setPos(p.getX() + 5, p.getY(), p.getZ());
        world.overworld.addFreshEntity(zombie);
        CompanionPassives.tick(p);
        assertNull(p.last(CompanionPayloads.Marker.class), "a species never seen is not recognised");
        // Before this, "zombie" was not among the record's discovered species, so no marker was
        // sent. Once it is added, the next passive tick sends a "presence" marker at the centre of
        // the zombie's bounding box.
        CompanionService.save(p, CompanionQueries.discoverSpecies(CompanionService.record(p), java.util.List.of("zombie")));
        CompanionPassives.tick(p);
        var marker = p.last(CompanionPayloads.Marker.class);
        assertEquals("presence", marker.text());
        assertEquals(zombie.getBoundingBox().getCenter().x, marker.x(), 1e-9);
        // Ten ticks is half a second, well inside the five-second hold, so the last marker is
        // still the same object.
        p.tickCount += 10;
        CompanionPassives.tick(p);
        assertSame(marker, p.last(CompanionPayloads.Marker.class), "held back for five seconds");
    }

    @Test
    void goatCompanionTakesTheSlipOutOfIceOnly(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir);
        SanctuaryWorld.Player goat = attuned(world, EntityTypes.GOAT);
        // On ice with a friction of 0.98, the goat takes off 0.38 times 0.2, which is 0.076,
        // giving 0.904.
        assertEquals(0.98F - 0.38F * 0.2F, CompanionMotionRules.ice(goat, 0.98F), 1e-6);
        // Slime (0.8) and anything less slippery keep their friction, and so does a player without the goat.
        assertEquals(0.8F, CompanionMotionRules.ice(goat, 0.8F));
        assertEquals(0.98F, CompanionMotionRules.ice(world.player(ProgressRecord.INITIAL), 0.98F));
    }

    @Test
    void dolphinSwimBoostAppliesOnceToALearnedWellFedSwimmer(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir);
        // Buys one "swimming" rank; the novice below has none.
        SanctuaryWorld.Player p = world.player(ProgressRecord.INITIAL.buy("swimming", 1));
        // The modifier CompanionEffects gives a swimmer carried by a dolphin's wake.
        p.getAttribute(Attributes.MOVEMENT_SPEED).addTransientModifier(new AttributeModifier(SanctuaryMod.id("companion/swim"),
                0.5, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        // A base speed of 0.1 and a water movement efficiency of 1.0 fix the inputs of the
        // expected formula below.
        p.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.1);
        p.getAttribute(Attributes.WATER_MOVEMENT_EFFICIENCY).setBaseValue(1.0);
        p.getFoodData().setFoodLevel(20);
        assertEquals(0.1F, CompanionMotionRules.swimming(p, 0.1F), "not swimming");
        p.setSwimming(true);
        // Off the ground half the efficiency counts; a third of that share of speed is the modifier's own.
        assertEquals((0.1 - 0.5 * p.getSpeed() / 3) * 1.5, CompanionMotionRules.swimming(p, 0.1F), 1e-6);
        // A food level of 6 counts as too hungry, while 20 passes.
        p.getFoodData().setFoodLevel(6);
        assertEquals(0.1F, CompanionMotionRules.swimming(p, 0.1F), "too hungry");
        SanctuaryWorld.Player novice = world.player(ProgressRecord.INITIAL);
        novice.setSwimming(true);
        novice.getFoodData().setFoodLevel(20);
        assertEquals(0.1F, CompanionMotionRules.swimming(novice, 0.1F), "swimming not learned");
    }

    @Test
    void mooshroomStewGivesTheStewsOwnSaturation(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir);
        // Buys four "hunger" ranks.
        SanctuaryWorld.Player p = world.player(ProgressRecord.INITIAL.buy("hunger", 1).buy("hunger", 1).buy("hunger", 1).buy("hunger", 1));
        p.getFoodData().setFoodLevel(8);
        ItemStack stew = new ItemStack(Items.MUSHROOM_STEW);
        // Nutrition 6 and saturation 7.2, with canAlwaysEat false. Eating at food level 8
        // therefore gives 8 + 6 = 14.
        stew.set(DataComponents.FOOD, new FoodProperties(6, 7.2F, false)); // the game's mushroom stew
        p.getInventory().setItem(0, stew); // the held stack is the one in the selected hotbar slot
        p.setItemInHand(InteractionHand.MAIN_HAND, stew);
        CompanionActions.prepare(p, CompanionType.MOOSHROOM, 0).commit().run();
        assertEquals(14, p.getFoodData().getFoodLevel());
        assertEquals(7.2F, p.getFoodData().getSaturationLevel(), 1e-6F, "7.2, not the food level");
    }
}
