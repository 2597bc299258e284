/*
 * Checks OperatorService's gate for players, for the console, and for command sources that carry a
 * player. It also covers a singleplayer server whose world data turns commands off. It then checks
 * that synchronize sends a Snapshot payload on its first call, and again only once the player's
 * operator status has changed. Players come from SanctuaryWorld, with or without operator rights.
 * The no-cheats case builds its own anonymous MinecraftServer and ServerLevel so that its settings
 * differ from the shared world.
 */
package fr.ixrerix.sanctuary.operator;

import static fr.ixrerix.sanctuary.progression.SanctuaryWorld.sent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import fr.ixrerix.sanctuary.progression.ProgressionPayloads;
import fr.ixrerix.sanctuary.progression.SanctuaryWorld;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.level.storage.WorldData;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The gate of every operator command and action, and the resend when a player's permission changes. */
class OperatorServiceTest {
    @Test
    void gamemastersPassAndSingleplayerAlsoNeedsCheats(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir, true);
        // Op is registered with the Snapshot payload type, the payload whose sends are counted at
        // the end of the test.
        ServerPlayer op = world.inhabitant("Op", true, ProgressionPayloads.Snapshot.TYPE);
        ServerPlayer ana = world.inhabitant("Ana", false);
        assertTrue(OperatorService.allowed(op));
        assertFalse(OperatorService.allowed(ana));
        // The console passes with its default permission and fails once that permission is lowered
        // to none.
        assertTrue(OperatorService.canCommand(CommandSourceStack.console(world)));
        assertFalse(OperatorService.canCommand(CommandSourceStack.console(world).withPermission(PermissionSet.NO_PERMISSIONS)));
        // A player source is judged as the player, whatever the source's own permission.
        assertFalse(OperatorService.canCommand(CommandSourceStack.console(world).withEntity(ana)));
        // The source's permission is lowered to none, yet it passes because the operator is
        // attached as its entity.
        assertTrue(OperatorService.canCommand(CommandSourceStack.console(world).withEntity(op).withPermission(PermissionSet.NO_PERMISSIONS)));

        // Anonymous server that overrides only what this case needs: it reports singleplayer, and
        // its world data turns commands off.
        MinecraftServer noCheats = new MinecraftServer() {
            private final WorldData data = new WorldData() {
                @Override public boolean isAllowCommands() { return false; }
            };
            @Override public boolean isSingleplayer() { return true; }
            @Override public WorldData getWorldData() { return data; }
        };
        ServerLevel level = new ServerLevel(noCheats);
        // The host holds every permission but is still refused, because the world has cheats off.
        ServerPlayer host = new ServerPlayer(noCheats, level, new GameProfile(UUID.randomUUID(), "Host"), ClientInformation.createDefault()) {
            @Override public PermissionSet permissions() { return PermissionSet.ALL_PERMISSIONS; }
        };
        assertFalse(OperatorService.allowed(host));

        // The first sync sends the operator view; it is sent again only when the permission changes.
        int before = sent(op, ProgressionPayloads.Snapshot.class).size();
        OperatorService.synchronize(op);
        // A second call with the permission unchanged sends nothing more, so the count grows by
        // one only.
        OperatorService.synchronize(op);
        assertEquals(before + 1, sent(op, ProgressionPayloads.Snapshot.class).size());
        assertTrue(sent(op, ProgressionPayloads.Snapshot.class).getLast().operator());
        // Removing operator status makes the next synchronize send a fresh snapshot, this time
        // with the operator flag false.
        SanctuaryWorld.setOperator(op, false);
        OperatorService.synchronize(op);
        assertEquals(before + 2, sent(op, ProgressionPayloads.Snapshot.class).size());
        assertFalse(sent(op, ProgressionPayloads.Snapshot.class).getLast().operator());
    }
}
