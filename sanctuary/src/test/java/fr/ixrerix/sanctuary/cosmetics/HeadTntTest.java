/*
 * Fires Fabric's AFTER_DAMAGE event on a player wearing TNT in the head accessory slot. It checks
 * the primed TNT's fuse and owner, and that the slot is emptied. A start-of-tick event then moves
 * the TNT to sit above the wearer's eyes. The second test calls HeadTntService.ignite directly.
 * Ignite returns null without progression and while a charge is already armed. It fires when there
 * is no attacker, in which case the wearer owns the TNT.
 */
package fr.ixrerix.sanctuary.cosmetics;

import static org.junit.jupiter.api.Assertions.*;

import fr.ixrerix.sanctuary.inventory.AccessoryAccess;
import fr.ixrerix.sanctuary.inventory.AccessoryContainer;
import fr.ixrerix.sanctuary.progression.ProgressEffects;
import fr.ixrerix.sanctuary.progression.ProgressRecord;
import fr.ixrerix.sanctuary.progression.SanctuaryWorld;
import java.nio.file.Path;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** TNT worn on the head is primed by damage and rides on the wearer's head. */
class HeadTntTest {
    @Test
    void damagePrimesTheWornTntWhichFollowsTheHead(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir);
        SanctuaryWorld.Player p = world.player(ProgressRecord.INITIAL), attacker = world.player(ProgressRecord.INITIAL);
        AccessoryAccess.of(p).setItem(AccessoryContainer.HEAD, new ItemStack(Items.TNT));
        // The float arguments are base damage and damage taken, both 2, and false means the hit
        // was not blocked.
        ServerLivingEntityEvents.AFTER_DAMAGE.invoker().afterDamage(p, world.overworld.damageSources().playerAttack(attacker), 2F, 2F, false);
        // The primed TNT is the entity most recently added to the world.
        PrimedTnt tnt = (PrimedTnt) world.entities.getLast();
        // An 80-tick fuse is four seconds at 20 ticks per second.
        assertEquals(80, tnt.getFuse());
        assertSame(attacker, tnt.getOwner(), "the attacker is credited");
        assertTrue(AccessoryAccess.of(p).getItem(AccessoryContainer.HEAD).isEmpty());
        p.setPos(5, 70, 5);
        ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(world);
        // The tick handler places the TNT 0.2 above the wearer's eye height at the wearer's x,
        // within a 1e-9 tolerance.
        assertEquals(p.getEyeY() + 0.2, tnt.getY(), 1e-9);
        assertEquals(5, tnt.getX(), 1e-9);
    }

    @Test
    void nothingIsPrimedWithoutTntOrProgression(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir);
        SanctuaryWorld.Player p = world.player(ProgressRecord.INITIAL);
        var hit = world.overworld.damageSources().generic();
        // No TNT is worn yet, so this hit spawns nothing.
        ServerLivingEntityEvents.AFTER_DAMAGE.invoker().afterDamage(p, hit, 2F, 2F, false);
        AccessoryAccess.of(p).setItem(AccessoryContainer.HEAD, new ItemStack(Items.TNT));
        // Now TNT is worn, but the hit is blocked with 0 damage taken; the empty entity list
        // checked below shows it did not prime.
        ServerLivingEntityEvents.AFTER_DAMAGE.invoker().afterDamage(p, hit, 2F, 0F, true);
        // With progression cleared, ignite returns null even though TNT is worn.
        ProgressEffects.clear(p);
        assertNull(HeadTntService.ignite(p, hit));
        assertTrue(world.entities.isEmpty());
        ProgressEffects.bind(p, ProgressRecord.INITIAL);
        assertNotNull(HeadTntService.ignite(p, hit));
        // A generic damage source has no attacking entity, so the wearer is credited.
        assertSame(p, ((PrimedTnt) world.entities.getFirst()).getOwner(), "with no attacker the wearer owns it");
        // A second TNT is worn while the first charge exists; ignite refuses it.
        AccessoryAccess.of(p).setItem(AccessoryContainer.HEAD, new ItemStack(Items.TNT));
        assertNull(HeadTntService.ignite(p, hit), "one armed charge at a time");
    }
}
