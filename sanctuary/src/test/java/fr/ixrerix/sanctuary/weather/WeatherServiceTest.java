/*
 * Covers the daily seasonal weather cycle end to end. SeasonalWeather picks a reproducible kind
 * from a seed, a date, a zone, a hemisphere flag and the WeatherConfig percentages, and
 * DailyWeather decides minute by minute whether that kind is raining. The command dispatcher runs
 * the forecast, selection and mode commands against the fixture world. WeatherStore journals the
 * day, the mode and the weather in JSON. SnowAccumulation grows snow layers, and SeasonalSnowMelt
 * remembers the depth it may melt back to. Commands are checked through the translation keys they
 * write to the source.
 */
package fr.ixrerix.sanctuary.weather;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fr.ixrerix.sanctuary.MapLevel;
import fr.ixrerix.sanctuary.progression.SanctuaryWorld;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;

import net.fabricmc.loader.impl.Launcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Daily seasonal weather: the forecast, the commands, the journal and seasonal snow. */
class WeatherServiceTest {
    private static final LocalDate JANUARY = LocalDate.of(2026, 1, 15);
    private static final LocalDate JULY = LocalDate.of(2026, 7, 15);

    /**
     * Runs one line through the Launcher dispatcher and returns the source's output as strings,
     * with a failed message prefixed by !; a line that does not parse throws
     * CommandSyntaxException instead.
     */
    private static List<String> run(CommandSourceStack source, String line) throws CommandSyntaxException {
        Launcher.start().dispatcher().execute(line, source);
        return source.output().stream().map(o -> (o.success() ? "" : "!") + o.message().getString()).toList();
    }

    @Test
    void dailyForecastFollowsTheSeasons() {
        // The fields follow the JSON order below, enabled then overcast, fog, showers, rain and
        // thunder percentages, so this config allows only rain.
        WeatherConfig rain = new WeatherConfig(true, 0, 0, 0, 100, 0);
        // Winter turns rain into snow; the southern hemisphere has summer in January.
        assertEquals(DailyWeather.Kind.SNOW, SeasonalWeather.forecast(1L, JANUARY, ZoneOffset.UTC, false, rain));
        assertEquals(DailyWeather.Kind.RAIN, SeasonalWeather.forecast(1L, JANUARY, ZoneOffset.UTC, true, rain));
        // July with the false hemisphere flag is summer.
        assertEquals(SeasonalWeather.Season.SUMMER, SeasonalWeather.day(JULY, ZoneOffset.UTC, false));
        // Summer never has overcast days: with only overcast allowed, the day is clear.
        assertEquals(DailyWeather.Kind.CLEAR, SeasonalWeather.forecast(1L, JULY, ZoneOffset.UTC, false, new WeatherConfig(true, 100, 0, 0, 0, 0)));
        // The same seed, date and config give the same forecast, so a day's weather can be
        // recomputed.
        assertEquals(SeasonalWeather.forecast(7L, JULY, ZoneOffset.UTC, false, WeatherConfig.DEFAULT),
                SeasonalWeather.forecast(7L, JULY, ZoneOffset.UTC, false, WeatherConfig.DEFAULT));
        // A showers day holds one continuous 35 to 75 minute shower in each three-hour slot.
        ZonedDateTime slot = JULY.atStartOfDay(ZoneOffset.UTC).plusHours(3);
        int wet = 0;
        int starts = 0;
        boolean before = false;
        // Counts wet minutes and dry-to-wet turns over 180 minutes; before starts false, so rain
        // at minute 0 also counts as a start, and one start means a single unbroken shower.
        for (int minute = 0; minute < 180; minute++) {
            boolean now = DailyWeather.raining(DailyWeather.Kind.SHOWERS, 9L, slot.plusMinutes(minute));
            if (now) wet++;
            if (now && !before) starts++;
            before = now;
        }
        assertEquals(1, starts);
        assertTrue(wet >= 35 && wet <= 75, "shower minutes " + wet);
        // Only the slot's first minute is sampled: snow counts as raining there and fog does not.
        assertTrue(DailyWeather.raining(DailyWeather.Kind.SNOW, 9L, slot));
        assertFalse(DailyWeather.raining(DailyWeather.Kind.FOG, 9L, slot));
    }

    @Test
    void weatherCommandsForecastAndChooseTheDaysWeather(@TempDir Path dir) throws Exception {
        SanctuaryWorld world = new SanctuaryWorld(dir, true);
        // The forecast prints one line per day for seven days.
        List<String> week = run(CommandSourceStack.console(world), "sanctuary weather forecast");
        assertEquals(7, week.size());
        assertTrue(week.stream().allMatch(line -> line.startsWith("sanctuary.weather.forecast_day [")), week::toString);
        // Choosing snow through the vanilla weather command answers with the sanctuary selection
        // key and makes the overworld rain.
        assertTrue(run(CommandSourceStack.console(world), "weather snow").getFirst().startsWith("sanctuary.weather.selected [sanctuary.weather.snow"));
        assertTrue(WeatherService.snow(world.overworld));
        assertTrue(world.overworld.getWeatherData().isRaining());
        // Today's line of the forecast shows the chosen weather.
        assertTrue(run(CommandSourceStack.console(world), "sanctuary weather forecast").getFirst().endsWith("sanctuary.weather.snow]"));
        // Reopening the journal with other default arguments still reads SNOW, so the choice
        // reached the file.
        assertEquals(DailyWeather.Kind.SNOW, new WeatherStore(dir.resolve("data/sanctuary-weather.json"), JANUARY, false, DailyWeather.Kind.FOG).state().weather());
        // Back to vanilla weather: the cycle stops driving the overworld until realtime is chosen again.
        assertEquals(List.of("sanctuary.weather.vanilla"), run(CommandSourceStack.console(world), "sanctuary weather vanilla"));
        assertFalse(WeatherService.active(world.overworld));
        run(CommandSourceStack.console(world), "sanctuary weather realtime");
        // Snow is reported again after realtime, so the chosen weather outlived the vanilla spell.
        assertTrue(WeatherService.snow(world.overworld));

        // While it snows, accumulation replaces vanilla snowfall with layers, capped at two blocks.
        MapLevel level = new MapLevel(world);
        BlockPos pos = new BlockPos(0, 70, 0);
        // While it snows, each of the 400 calls returns false, so native snowfall is replaced, and
        // the position fills up to a full snow block.
        for (int i = 0; i < 400; i++) assertFalse(SnowAccumulation.replaceNative(level, pos, true));
        assertEquals(Blocks.SNOW_BLOCK.defaultBlockState(), level.getBlockState(pos));
        // The first two positions fill to snow blocks with the same 400 calls, while the third
        // stays air.
        for (int i = 0; i < 400; i++) SnowAccumulation.replaceNative(level, pos.above(), true);
        assertEquals(Blocks.SNOW_BLOCK.defaultBlockState(), level.getBlockState(pos.above()));
        for (int i = 0; i < 400; i++) SnowAccumulation.replaceNative(level, pos.above(2), true);
        assertEquals(Blocks.AIR.defaultBlockState(), level.getBlockState(pos.above(2)));
    }

    @Test
    void weatherCommandsRefuseWhileTheCycleIsOffAndToPlayers(@TempDir Path dir) throws Exception {
        var server = new SanctuaryWorld(dir, false);
        // With the cycle off, console forecast, selection and realtime all fail with the inactive
        // key.
        assertEquals(List.of("!sanctuary.weather.inactive"), run(CommandSourceStack.console(server), "sanctuary weather forecast"));
        assertEquals(List.of("!sanctuary.weather.inactive"), run(CommandSourceStack.console(server), "weather snow_showers"));
        assertEquals(List.of("!sanctuary.weather.inactive"), run(CommandSourceStack.console(server), "sanctuary weather realtime"));
        // A console source with no permissions acts as an ordinary player.
        CommandSourceStack player = CommandSourceStack.console(server).withPermission(PermissionSet.NO_PERMISSIONS);
        // Bare sanctuary weather answers a player with the inactive key as a success, without the
        // ! prefix.
        assertEquals(List.of("sanctuary.weather.inactive"), run(player, "sanctuary weather"));
        for (String line : List.of("weather fog", "sanctuary weather vanilla", "sanctuary weather reload")) {
            // Each of these lines is refused for a player at parse time, so the dispatcher throws
            // instead of writing output.
            assertThrows(CommandSyntaxException.class, () -> run(player, line), line);
        }
    }

    @Test
    void journalKeepsTheDaysWeatherAndConfigIsChecked(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("weather.json");
        // A new journal takes the given date, realtime flag and weather, and reports schema 1.
        WeatherStore store = new WeatherStore(file, JANUARY, true, DailyWeather.Kind.FOG);
        assertEquals(new WeatherStore.State(1, true, JANUARY.toEpochDay(), DailyWeather.Kind.FOG), store.state());
        // refresh on the stored date keeps FOG rather than the new forecast.
        store.refresh(JANUARY, DailyWeather.Kind.RAIN);
        assertEquals(DailyWeather.Kind.FOG, store.state().weather());
        store.mode(false);
        store.select(JANUARY, DailyWeather.Kind.SNOW);
        // select on the same date turned realtime back on after mode(false).
        assertTrue(store.state().realtime());
        store.refresh(JANUARY.plusDays(1), DailyWeather.Kind.CLEAR);
        // After a refresh to the next day, reopening with other defaults gives back the same
        // state, so each change was saved.
        assertEquals(store.state(), new WeatherStore(file, JULY, false, DailyWeather.Kind.RAIN).state());
        Files.writeString(file, "{\"schema\":2,\"realtime\":true,\"date\":1,\"weather\":\"FOG\"}");
        // A journal written with schema 2 makes the constructor throw.
        assertThrows(Exception.class, () -> new WeatherStore(file, JANUARY, true, DailyWeather.Kind.FOG));

        Path config = dir.resolve("config.json");
        // A missing config loads as DEFAULT, and a second load still matches it.
        assertEquals(WeatherConfig.DEFAULT, WeatherConfig.load(config));
        assertEquals(WeatherConfig.DEFAULT, WeatherConfig.load(config));
        // The percentages 50, 50 and 1, adding up to 101, are refused.
        assertThrows(IllegalArgumentException.class, () -> new WeatherConfig(true, 50, 50, 1, 0, 0));
        Files.writeString(config, "{\"enabled\":true,\"overcastPercent\":12.5,\"fogPercent\":0,\"showersPercent\":0,\"rainPercent\":0,\"thunderPercent\":0}");
        // A fractional 12.5 percent fails the load with ArithmeticException rather than being
        // rounded.
        assertThrows(ArithmeticException.class, () -> WeatherConfig.load(config));
    }

    @Test
    void seasonalSnowMeltsOnlyWhatAccumulationAdded() {
        MapLevel level = new MapLevel(new MinecraftServer());
        BlockPos pos = new BlockPos(3, 70, 4);
        // A server without the daily cycle keeps vanilla snowfall as it is.
        assertTrue(SnowAccumulation.replaceNative(level, pos, true));
        // With the snowing flag false the call returns false here as well.
        assertFalse(SnowAccumulation.replaceNative(level, pos, false));

        BlockState three = Blocks.SNOW.defaultBlockState().setValue(SnowLayerBlock.LAYERS, 3);
        level.setBlock(pos, three, 3);
        // Three layers over a base of 1 are remembered, so melting may take the snow back down to
        // one layer.
        SeasonalSnowMelt.remember(level, pos, 1, three);
        assertEquals(1, SeasonalSnowMelt.base(level, pos, three));
        // Changed by something else: the current depth becomes the base.
        assertEquals(5, SeasonalSnowMelt.base(level, pos, Blocks.SNOW.defaultBlockState().setValue(SnowLayerBlock.LAYERS, 5)));
        SeasonalSnowMelt.forget(level.chunk, pos);
        // forget removes the chunk's NATURAL attachment.
        assertNull(level.chunk.getAttached(SeasonalSnowMelt.NATURAL));
        // Nothing above the base: nothing to remember.
        SeasonalSnowMelt.remember(level, pos, 3, three);
        assertNull(level.chunk.getAttached(SeasonalSnowMelt.NATURAL));
        // There is no melting in winter, and the chance rises from summer through spring to
        // autumn.
        assertEquals(0, SeasonalSnowMelt.chance(SeasonalWeather.Season.WINTER));
        assertTrue(SeasonalSnowMelt.chance(SeasonalWeather.Season.SUMMER) < SeasonalSnowMelt.chance(SeasonalWeather.Season.SPRING));
        assertTrue(SeasonalSnowMelt.chance(SeasonalWeather.Season.SPRING) < SeasonalSnowMelt.chance(SeasonalWeather.Season.AUTUMN));
    }
}
