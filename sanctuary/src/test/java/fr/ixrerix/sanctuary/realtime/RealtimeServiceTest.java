/*
 * Exercises the real-time clock in three ways. RealtimeService claims the overworld WorldClock
 * only in a world built with the sanctuary flag, and in that world it gives saves other clock
 * states than the live ones. The private /time guard of RealtimeTimeCommandMixin is called by
 * reflection and must cancel and report only there. SolarTime places the sunrise, noon and sunset
 * of a zone's civil day on the 24000-tick phase.
 */
package fr.ixrerix.sanctuary.realtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ixrerix.sanctuary.mixin.RealtimeTimeCommandMixin;
import fr.ixrerix.sanctuary.progression.SanctuaryWorld;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.clock.PackedClockStates;
import net.minecraft.world.clock.WorldClock;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The overworld clock follows the real sun; /time may not move it (RealtimeTimeCommandMixin asks managed()). */
class RealtimeServiceTest {
    @Test
    void realTimeTakesTheOverworldClockOfSanctuaryWorldsOnly(@TempDir Path on, @TempDir Path off) {
        SanctuaryWorld world = new SanctuaryWorld(on, true);
        // The overworld holder from the sanctuary world is reused below to ask the plain world.
        Holder<WorldClock> overworld = world.registryAccess().lookupOrThrow(Registries.WORLD_CLOCK).getOrThrow(RealtimeService.OVERWORLD);
        assertTrue(RealtimeService.managed(world, overworld));
        assertTrue(RealtimeService.active(world.overworld));
        // A clock holder built directly, outside the registry, is not managed even in a sanctuary
        // world.
        assertFalse(RealtimeService.managed(world, Holder.direct(new WorldClock())));
        // Saves keep the world's own clock state, not the real-time one.
        PackedClockStates live = new PackedClockStates();
        // In a sanctuary world forSave returns another object than the live states; the plain
        // world hands back the very same one.
        assertNotSame(live, RealtimeService.forSave(world, live));
        SanctuaryWorld plain = new SanctuaryWorld(off, false);
        assertFalse(RealtimeService.managed(plain, overworld));
        assertSame(live, RealtimeService.forSave(plain, live));
    }

    @Test
    void timeCommandIsRefusedOnTheRealTimeClock(@TempDir Path on, @TempDir Path off) throws Exception {
        // What RealtimeTimeCommandMixin runs at the head of /time set and /time add (nothing applies mixins here).
        Method guard = RealtimeTimeCommandMixin.class.getDeclaredMethod("sanctuary$guardTicks",
                CommandSourceStack.class, Holder.class, int.class, CallbackInfoReturnable.class);
        // The handler is private, so it is found by its exact parameter list and opened; a changed
        // signature makes getDeclaredMethod throw NoSuchMethodException.
        guard.setAccessible(true);
        for (boolean sanctuary : new boolean[] {true, false}) {
            SanctuaryWorld world = new SanctuaryWorld(sanctuary ? on : off, sanctuary);
            Holder<WorldClock> overworld = world.registryAccess().lookupOrThrow(Registries.WORLD_CLOCK).getOrThrow(RealtimeService.OVERWORLD);
            CommandSourceStack source = CommandSourceStack.console(world);
            // The true argument makes the callback cancellable, so isCancelled can show whether
            // the guard stopped the command.
            CallbackInfoReturnable<Integer> result = new CallbackInfoReturnable<>("setTotalTicks", true);
            // The handler is static, so the receiver is null; 1000 is the tick amount the command
            // would apply.
            guard.invoke(null, source, overworld, 1000, result);
            assertEquals(sanctuary, result.isCancelled());
            // The refusal writes the managed translation key to the console source, and the plain
            // world writes nothing.
            assertEquals(sanctuary ? List.of("sanctuary.realtime.managed") : List.of(),
                    source.output().stream().map(o -> o.message().getString()).toList());
        }
    }

    @Test
    void solarTimeMapsSunriseNoonAndSunsetOntoTheDay() {
        ZoneId paris = ZoneId.of("Europe/Paris");
        SolarReference region = SolarReference.of(paris);
        assertFalse(region.southern());
        assertTrue(SolarReference.of(ZoneId.of("Australia/Sydney")).southern());
        // The summer and winter solstices in Paris; the June day must last longer from sunrise to
        // sunset.
        SolarTime.Day june = SolarTime.day(LocalDate.of(2026, 6, 21), region, paris);
        SolarTime.Day december = SolarTime.day(LocalDate.of(2026, 12, 21), region, paris);
        assertTrue(Duration.between(june.sunrise(), june.sunset()).compareTo(Duration.between(december.sunrise(), december.sunset())) > 0);
        SolarTime time = new SolarTime(paris, region);
        // Sunrise, noon and sunset must land on SUNRISE, 6000 and SUNSET within one tick.
        assertEquals(SolarTime.SUNRISE, time.sample(june.sunrise()).phase(), 1);
        assertEquals(6000, time.sample(june.noon()).phase(), 1);
        assertEquals(SolarTime.SUNSET, time.sample(june.sunset()).phase(), 1);
        SolarTime.Sample night = time.sample(june.sunset().plus(Duration.ofHours(3)));
        // Three hours after sunset the phase lies past SUNSET but before the next sunrise, SUNRISE
        // plus a full 24000-tick day, and the rate stays positive so the clock keeps moving.
        assertTrue(night.phase() > SolarTime.SUNSET && night.phase() < SolarTime.SUNRISE + 24000);
        assertTrue(night.rate() > 0);
        // The sample carries the civil date of the zone.
        assertEquals(LocalDate.of(2026, 6, 21), time.sample(june.noon()).date());
    }
}
