/*
 * Exercises three companion gestures in a fresh SanctuaryWorld built in a JUnit temporary
 * directory, plus one client-side collision rule. The slime power places a block under the player,
 * lifts them and later removes itself. A companion projectile spawns ahead of the eyes and is
 * removed past its range or when its owner loses the powers. Barter and trade notes are written
 * into the companion record and checked by the trade requests. The happy ghast's cloud adds a
 * collision shape only for its own player and only where it lies.
 */
package fr.ixrerix.sanctuary.companion;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import fr.ixrerix.sanctuary.progression.ProgressEffects;
import fr.ixrerix.sanctuary.progression.ProgressRecord;
import fr.ixrerix.sanctuary.progression.SanctuaryWorld;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The slime springboard, the companion projectile and the trade and barter memory. */
class CompanionGesturesTest {
    @Test
    void slimeSpringboardLiftsThePlayerThenRemovesItself(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir);
        SanctuaryWorld.Player p = world.player(ProgressRecord.INITIAL);
        p.setPos(0.5, 70, 0.5);
        BlockPos under = new BlockPos(0, 70, 0);
        // prepare returns a Prepared whose commit() gives the action, and the action only runs
        // when invoked. Here it fills the cell at the player's feet and raises them one block,
        // from y 70 to 71.
        CompanionActions.prepare(p, CompanionType.SLIME, 0).commit().run();
        assertSame(CompanionSlimeBlock.BLOCK, world.blocks.get(under).getBlock());
        assertEquals(71, p.getY(), 1e-9);
        // One scheduled tick with a fixed seed is enough for the springboard to replace itself
        // with air.
        CompanionSlimeBlock.BLOCK.tick(world.blocks.get(under), world.overworld, under, RandomSource.create(1L));
        assertTrue(world.overworld.getBlockState(under).isAir());
        // Occupied cell: refused.
        world.blocks.put(under, Blocks.STONE.defaultBlockState());
        // The player is put back at y 70, since the first run raised them; prepare alone then
        // reports the refusal reason without placing anything.
        p.setPos(0.5, 70, 0.5);
        assertEquals("blocked", CompanionSlimeBlock.prepare(p).reason());
    }

    @Test
    void companionProjectileFliesFromTheEyesAndExpires(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir);
        SanctuaryWorld.Player p = world.player(ProgressRecord.INITIAL);
        // The expected motion (0, 0, 0.5) is the unit direction times 0.5. The shot starts 0.8
        // blocks ahead of the eyes along that direction.
        CompanionProjectiles.launch(new CompanionCombat.Cast(p, CompanionType.GHAST, false), Items.FIRE_CHARGE,
                new Vec3(0, 0, 2), 0.5F, 10, 4F, 1F);
        CompanionProjectile shot = (CompanionProjectile) world.entities.getFirst();
        assertSame(CompanionProjectiles.TYPE, shot.getType());
        assertEquals(p.getEyePosition().add(0, 0, 0.8), shot.position());
        assertEquals(new Vec3(0, 0, 0.5), shot.getDeltaMovement());
        assertTrue(shot.isPickable(), "a ghast's shot can be struck back");
        shot.tick();
        assertFalse(shot.isRemoved());
        // Moving the shot 11 blocks further along z puts it past its range, so the next tick
        // removes it.
        shot.setPos(shot.position().add(0, 0, 11));
        shot.tick();
        assertTrue(shot.isRemoved(), "beyond its range");
        // An owner whose powers are gone takes the shot with it; other species' shots are not pickable.
        CompanionProjectiles.launch(new CompanionCombat.Cast(p, CompanionType.LLAMA, false), Items.SNOWBALL,
                new Vec3(1, 0, 0), 1F, 10, 1F, 0F);
        CompanionProjectile spit = (CompanionProjectile) world.entities.get(1);
        assertFalse(spit.isPickable());
        // Clearing the owner's progression effects takes the companion powers away, and the spit
        // removes itself on its next tick.
        ProgressEffects.clear(p);
        spit.tick();
        assertTrue(spit.isRemoved());
    }

    @Test
    void barterAndTradeMemory(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir);
        SanctuaryWorld.Player p = world.player(ProgressRecord.INITIAL);
        CompanionTrades.rememberBarter(p, new net.minecraft.world.item.ItemStack(Items.GOLD_INGOT));
        // Barter notes are keyed "barter/" followed by the item's id.
        assertTrue(CompanionService.record(p).notes().containsKey("barter/minecraft:gold_ingot"));
        assertEquals("no_target", CompanionTrades.share(p).reason(), "no trade notes to share");
        // Sharing needs at least one "trade/" note; once one is saved, share succeeds.
        CompanionService.save(p, CompanionService.record(p).note("trade/v/0", "{}"));
        assertTrue(CompanionTrades.share(p).success());
        assertEquals("need_merchant", CompanionTrades.batch(p, -1).reason());
        assertEquals("quote_expired", CompanionTrades.batch(p, 0).reason());
        assertEquals("need_piglin", CompanionTrades.barter(p).reason());
        assertEquals("need_curing", CompanionTrades.cure(p).reason());
    }

    @Test
    void cloudPlatformIsSolidOnlyForItsPlayerWhereItLies() {
        // The client's copy of the happy ghast's cloud, as its "cloud" marker sets it.
        LocalPlayer p = new LocalPlayer(new ClientLevel(), new GameProfile(UUID.randomUUID(), "Cloud"), new ClientPacketListener());
        // A lifetime of 160 installs the cloud at this position, and passing 0 later removes it.
        CompanionPlatform.client(p, new Vec3(0.5, 70, 0.5), 160);
        List<VoxelShape> others = List.of();
        // A player-sized box whose bottom dips 0.1 below y 70, so it overlaps the cloud's top.
        AABB feet = new AABB(0, 69.9, 0, 1, 71.7, 1);
        // List.of gives an immutable list, so any write to it would throw. One shape coming back
        // therefore shows the result is a new list holding the cloud.
        assertEquals(1, CompanionPlatform.collide(p, feet, others).size(), "the vanilla list is copied, not changed");
        // Moving the box 2.5 blocks sideways takes it outside the 3x3 slab centred on x 0.5.
        // Raising it 1 block lifts it clear of the top, and in both cases the untouched input list
        // is returned.
        assertSame(others, CompanionPlatform.collide(p, feet.move(2.5, 0, 0), others), "beyond the 3x3 slab");
        assertSame(others, CompanionPlatform.collide(p, feet.move(0, 1, 0), others), "above it");
        assertSame(others, CompanionPlatform.collide(new Zombie(EntityTypes.ZOMBIE, p.level()), feet, others), "not a player");
        CompanionPlatform.client(p, new Vec3(0.5, 70, 0.5), 0);
        assertSame(others, CompanionPlatform.collide(p, feet, others), "removed");
    }
}
