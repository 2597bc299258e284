/*
 * Checks that the notification and food-details option screens write each changed row straight to
 * their JSON config files, and that loading those files copes with bad content. Each screen is
 * built and initialised at 320x240 so its options list exists. Rows are found by caption through
 * reflection and set, then the options are loaded again from disk. config deletes the file first
 * so each test starts from defaults, and each test deletes the file at the end.
 */
package fr.ixrerix.sanctuary.client;

import static org.junit.jupiter.api.Assertions.*;

import fr.ixrerix.sanctuary.notifications.NotificationLayout;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;

import org.junit.jupiter.api.Test;

/** The notification and food-details options screens: each row saves at once and loads back. */
class OptionsScreensTest {
    /** The rows the options screen built, by caption. */
    @SuppressWarnings("unchecked")
    static <T> OptionInstance<T> row(Screen screen, String caption) throws ReflectiveOperationException {
        // The rows live in a private field of OptionsSubScreen, so they are read by reflection;
        // callers init the screen first so the list has been built.
        var field = OptionsSubScreen.class.getDeclaredField("list");
        field.setAccessible(true);
        // orElseThrow fails the test when no row has that caption key; the cast is unchecked, so
        // the caller must name the row's real value type.
        return (OptionInstance<T>) ((OptionsList) field.get(screen)).options.stream()
                .filter(o -> o.caption().equals(caption)).findFirst().orElseThrow();
    }

    static Path config(String name) throws Exception {
        Path file = FabricLoader.getInstance().getConfigDir().resolve(name);
        // Removing any earlier file means the first load sees only what the rows just wrote.
        Files.deleteIfExists(file);
        return file;
    }

    @Test
    void notificationOptionsSaveEachChangeAndClampWhatTheyLoad() throws Exception {
        Path file = config("sanctuary-notifications.json");
        var screen = new NotificationOptionsScreen(null);
        screen.init(320, 240);
        // Nothing else runs between these sets and the load, so each set must save by itself.
        row(screen, "sanctuary.notifications.duration").set(12);
        row(screen, "sanctuary.notifications.position").set(NotificationLayout.Position.values()[1]);
        row(screen, "sanctuary.notifications.collections").set(false);
        var loaded = NotificationOptions.load();
        assertEquals(List.of(12, NotificationLayout.Position.values()[1], false),
                List.of(loaded.seconds, loaded.position, loaded.collections));
        // A hand-written file with an out-of-range seconds value and null fields: the load is
        // expected to clamp 99 down to 15, fall back to TOP_LEFT and give an empty pinned list
        // rather than keep the nulls.
        Files.writeString(file, "{\"seconds\": 99, \"position\": null, \"pinned\": null}");
        loaded = NotificationOptions.load();
        assertEquals(List.of(15, NotificationLayout.Position.TOP_LEFT, List.of()), List.of(loaded.seconds, loaded.position, loaded.pinned));
        Files.writeString(file, "not json {");
        // Unparseable JSON yields the defaults, where seconds is 6.
        assertEquals(6, NotificationOptions.load().seconds, "unreadable file: defaults");
        Files.delete(file);
    }

    @Test
    void foodDetailsOptionsSaveEachToggle() throws Exception {
        Path file = config("sanctuary-food-details.json");
        var screen = new FoodDetailsOptionsScreen(null);
        screen.init(320, 240);
        row(screen, "sanctuary.food_details.preview").set(false);
        row(screen, "sanctuary.food_details.exhaustion").set(false);
        var loaded = FoodDetailsOptions.load();
        assertEquals(List.of(true, true, false, false), List.of(loaded.tooltips, loaded.saturation, loaded.exhaustion, loaded.preview));
        // The client-side options must reflect the toggle with no explicit reload in between.
        assertFalse(FoodDetailsClient.options().preview, "the HUD reads the changed value");
        // An empty file counts as unreadable, and preview is on by default.
        Files.writeString(file, "");
        assertTrue(FoodDetailsOptions.load().preview, "empty file: defaults");
        // Both toggles are switched back on so the shared options are left on for later tests.
        row(screen, "sanctuary.food_details.preview").set(true);
        row(screen, "sanctuary.food_details.exhaustion").set(true);
        Files.delete(file);
    }
}
