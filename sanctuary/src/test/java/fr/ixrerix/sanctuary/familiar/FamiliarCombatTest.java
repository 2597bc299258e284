/*
 * Drives familiar combat in a SanctuaryWorld test world. A player given a familiar by
 * FamiliarOrdersTest.withFamiliar gets a FamiliarEntity bound to the item in accessory slot 0 and
 * registered with FamiliarBattle. Hits go through the entity's hurtServer, and the tests then read
 * FamiliarBattle's per-player bond, profile and state to see health, knockout, the combat flag and
 * orders. Two tests run techniques: a wolf's howl cast through FamiliarActions, and a pickup field
 * ticked by FamiliarTechniques until the items reach the owner.
 */
package fr.ixrerix.sanctuary.familiar;

import static org.junit.jupiter.api.Assertions.*;

import fr.ixrerix.sanctuary.cosmetics.FamiliarEntity;
import fr.ixrerix.sanctuary.cosmetics.FamiliarService;
import fr.ixrerix.sanctuary.inventory.AccessoryAccess;
import fr.ixrerix.sanctuary.progression.ProgressRecord;
import fr.ixrerix.sanctuary.progression.SanctuaryWorld;
import java.nio.file.Path;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Familiar combat: damage to the familiar entity goes through the battle rules and is kept in its bond. */
class FamiliarCombatTest {
    /**
     * Creates a familiar in the overworld without adding it to the level, binds it to the owner's
     * slot 0 item and tells FamiliarBattle it spawned; tests that need it in the world add it
     * themselves.
     */
    private static FamiliarEntity summon(SanctuaryWorld world, SanctuaryWorld.Player p) {
        FamiliarEntity pet = FamiliarService.TYPE.create(world.overworld, EntitySpawnReason.MOB_SUMMONED);
        pet.bind(p, AccessoryAccess.of(p).getItem(0));
        FamiliarBattle.spawned(p, pet);
        return pet;
    }

    @Test
    void damageIsKeptInTheBondAndKnocksOutAtZero(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir);
        SanctuaryWorld.Player p = FamiliarOrdersTest.withFamiliar(world);
        FamiliarEntity pet = summon(world, p);
        // Profile health is the starting value, and a freshly spawned familiar must have exactly
        // that.
        float full = FamiliarBattle.profile(p).health();
        assertEquals(full, pet.getHealth());
        assertTrue(pet.hurtServer(world.overworld, world.overworld.damageSources().generic(), 2F));
        // The 2-point hit must be recorded in the owner's bond, not only on the entity.
        assertEquals(full - 2F, FamiliarBattle.bond(p).health(), 1e-4);
        assertTrue(FamiliarBattle.fighting(p), "a hit puts the owner in combat");
        // A hit far above the remaining health drops bond health to 0, sets a knockout deadline
        // after now, removes the entity and sends the owner a knocked_out view.
        assertTrue(pet.hurtServer(world.overworld, world.overworld.damageSources().generic(), 1000F));
        assertEquals(0F, FamiliarBattle.bond(p).health());
        assertTrue(FamiliarBattle.bond(p).knockedOutUntil() > FamiliarBattle.now());
        assertTrue(pet.isRemoved());
        assertEquals("knocked_out", p.last(FamiliarNetwork.View.class).message());
        assertFalse(FamiliarBattle.prepare(p), "a knocked-out familiar cannot be summoned");
    }

    @Test
    void harmlessOrInvalidHitsDoNothing(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir);
        SanctuaryWorld.Player p = FamiliarOrdersTest.withFamiliar(world);
        FamiliarEntity pet = summon(world, p);
        float full = pet.getHealth();
        // Zero and NaN damage are rejected before anything changes.
        assertFalse(pet.hurtServer(world.overworld, world.overworld.damageSources().generic(), 0F));
        assertFalse(pet.hurtServer(world.overworld, world.overworld.damageSources().generic(), Float.NaN));
        // A second player in creative mode hits the familiar; that player is no enemy, so the hit
        // is refused.
        SanctuaryWorld.Player friend = world.player(ProgressRecord.INITIAL);
        friend.gameMode.changeGameModeForPlayer(net.minecraft.world.level.GameType.CREATIVE);
        assertFalse(pet.hurtServer(world.overworld, world.overworld.damageSources().playerAttack(friend), 3F), "not an enemy");
        // None of the three hits changed the bond's health or put the owner in combat.
        assertEquals(full, FamiliarBattle.bond(p).health());
        assertFalse(FamiliarBattle.fighting(p));
    }

    @Test
    void wolfHowlRalliesAlliedFamiliarsWithinItsRange(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir);
        // The ally gets a familiar from withFamiliar; the owner gets a wolf through a spawn egg
        // put in accessory slot 0, which prepare must accept.
        SanctuaryWorld.Player ally = FamiliarOrdersTest.withFamiliar(world), owner = world.player(ProgressRecord.INITIAL);
        AccessoryAccess.of(owner).setItem(0, new ItemStack(new SpawnEggItem(EntityTypes.WOLF, new Item.Properties())));
        assertTrue(FamiliarBattle.prepare(owner));
        FamiliarEntity wolf = summon(world, owner), bat = summon(world, ally);
        world.overworld.addFreshEntity(wolf);
        world.overworld.addFreshEntity(bat);
        // The wolf stays at its default position at the origin, so the ally's familiar 3 blocks
        // away is inside the 8-block range.
        bat.setPos(3, 0, 0);
        // PROTECT is set first, so a change to FOLLOW shows that the howl reached the ally's
        // state.
        FamiliarBattle.state(ally).order = FamiliarBattle.Order.PROTECT;
        // The howl calls the allies within its range (8 blocks in the catalogue).
        FamiliarActions.execute(new FamiliarTechniques.Cast(wolf, FamiliarBattle.profile(owner).variant(), false, null, wolf.position()));
        assertEquals(FamiliarBattle.Order.FOLLOW, FamiliarBattle.state(ally).order);
    }

    @Test
    void aPickupThatFillsTheLastJobSlotStillCarriesItsItemsBack(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir);
        SanctuaryWorld.Player p = FamiliarOrdersTest.withFamiliar(world);
        FamiliarEntity pet = summon(world, p);
        world.overworld.addFreshEntity(pet);
        // One cast on the owner's familiar, reused to open every field below.
        var cast = new FamiliarTechniques.Cast(pet, FamiliarBattle.profile(p).variant(), false, null, pet.position());
        // Fifteen decoy fields and the pickup take the owner's sixteen job slots.
        for (int i = 0; i < 15; i++) FamiliarFields.add(cast, "decoy", pet.position(), 1, 1200);
        // 20 apples, more than a single pickup takes.
        ItemEntity apples = new ItemEntity(world.overworld, 0, 0, 0, new ItemStack(Items.APPLE, 20));
        world.overworld.addFreshEntity(apples);
        FamiliarFields.pickup(cast, apples);
        // The first tick takes 8 of the 20 apples, leaving 12; the second hands those 8 to the
        // owner.
        FamiliarTechniques.tick(world);
        assertEquals(12, apples.getItem().getCount(), "eight apples taken");
        FamiliarTechniques.tick(world);
        // Counts apples over every inventory slot, since the handed items may land in any slot.
        int held = 0;
        for (int slot = 0; slot < p.getInventory().getContainerSize(); slot++)
            if (p.getInventory().getItem(slot).getItem() == Items.APPLE) held += p.getInventory().getItem(slot).getCount();
        assertEquals(8, held, "and handed to the owner");
    }
}
