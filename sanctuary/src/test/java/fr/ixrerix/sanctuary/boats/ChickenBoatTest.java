/*
 * Checks the chicken boat's vertical lift on the server and its settings sync on the client. The
 * first two tests seat a driver, and sometimes a chicken, in an anonymous boat and call floatBoat
 * once per simulated tick, reading the vertical speed after each call. The third sends a Sync
 * payload to the registered client receiver, reads the settings from boats in a client level and a
 * server level, and then fires a disconnect.
 */
package fr.ixrerix.sanctuary.boats;

import static org.junit.jupiter.api.Assertions.*;

import fr.ixrerix.sanctuary.progression.ProgressRecord;
import fr.ixrerix.sanctuary.progression.SanctuaryWorld;
import java.nio.file.Path;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The chicken flying boat: a chicken aboard lifts the boat while its driver holds jump. */
class ChickenBoatTest {
    /**
     * An Input record with only its jump flag set, so holding jump is the only control the driver
     * gives.
     */
    private static final Input JUMP = new Input(false, false, false, false, true, false, false);

    @Test
    void aChickenLiftsTheBoatWhileTheDriverJumps(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir);
        SanctuaryWorld.Player driver = world.player(ProgressRecord.INITIAL);
        AbstractBoat boat = new AbstractBoat(null, world.overworld, () -> null) {};
        driver.startRiding(boat);
        new Mob(EntityTypes.CHICKEN, world.overworld) {}.startRiding(boat);
        // With a chicken aboard, driver() returns the seated player.
        assertSame(driver, ChickenBoat.driver(boat));
        driver.setLastClientInput(JUMP);
        // From rest one call adds the 0.06 acceleration.
        ChickenBoat.floatBoat(boat);
        assertEquals(0.06, boat.getDeltaMovement().y, 1e-9, "one step of acceleration up");
        // Ten more calls would reach 0.66 without a cap; the speed stops at 0.25.
        for (int i = 0; i < 10; i++) ChickenBoat.floatBoat(boat);
        assertEquals(0.25, boat.getDeltaMovement().y, 1e-9, "capped at the rise speed");
        driver.setLastClientInput(Input.EMPTY);
        ChickenBoat.floatBoat(boat);
        // Once jump is released one call takes 0.06 off 0.25, giving 0.19 rather than an immediate
        // drop.
        assertEquals(0.19, boat.getDeltaMovement().y, 1e-9, "released: it eases toward the descent speed");
    }

    @Test
    void noChickenNoFlightAndSettingsAreBounded(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir);
        SanctuaryWorld.Player driver = world.player(ProgressRecord.INITIAL);
        AbstractBoat boat = new AbstractBoat(null, world.overworld, () -> null) {};
        driver.startRiding(boat);
        driver.setLastClientInput(JUMP);
        // Without a chicken, driver() is null and floatBoat leaves the vertical speed at 0 even
        // while jump is held.
        assertNull(ChickenBoat.driver(boat));
        ChickenBoat.floatBoat(boat);
        assertEquals(0, boat.getDeltaMovement().y);
        // The settings check each argument: NaN in the first, 1.5 in the second and 0.005 in the
        // third are each refused.
        assertThrows(IllegalArgumentException.class, () -> new ChickenBoat.Settings(Double.NaN, 0.25, 0.06));
        assertThrows(IllegalArgumentException.class, () -> new ChickenBoat.Settings(0.25, 1.5, 0.06));
        assertThrows(IllegalArgumentException.class, () -> new ChickenBoat.Settings(0.25, 0.25, 0.005));
    }

    @Test
    @SuppressWarnings("unchecked")
    void theServersSettingsDriveClientBoatsUntilDisconnect() {
        net.fabricmc.loader.impl.Launcher.start();
        var mc = net.minecraft.client.Minecraft.getInstance();
        // These values differ from the server's settings, so the assertions below can tell which
        // side a boat reads from.
        var synced = new ChickenBoat.Settings(0.5, 0.1, 0.2);
        ((ClientPlayNetworking.PlayPayloadHandler<ChickenBoat.Sync>) ClientPlayNetworking.receivers().get(ChickenBoat.Sync.TYPE))
                .receive(new ChickenBoat.Sync(synced), new ClientPlayNetworking.Context() {
                    public net.minecraft.client.Minecraft client() { return mc; }
                    public net.minecraft.client.player.LocalPlayer player() { return null; }
                    public net.fabricmc.fabric.api.networking.v1.PacketSender responseSender() { return null; }
                });
        // A boat in a ClientLevel gets back the very instance that was received, while a boat in a
        // plain Level keeps the server's settings.
        AbstractBoat client = new AbstractBoat(null, new net.minecraft.client.multiplayer.ClientLevel(), () -> null) {};
        assertSame(synced, ChickenBoat.settings(client));
        assertNotEquals(synced, ChickenBoat.settings(new AbstractBoat(null, new net.minecraft.world.level.Level(), () -> null) {}), "the server keeps its own");
        // After the disconnect event the client falls back to Settings.DEFAULT.
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(null, mc);
        assertEquals(ChickenBoat.Settings.DEFAULT, ChickenBoat.settings(client));
    }
}
