/*
 * Checks the mixin config against the built mixin classes. Each entry in the mixins and client
 * sections must sit in the right section by its name, load as a class and carry @Mixin. The union
 * of both sections must then equal the set of @Mixin classes found by walking the package folder
 * of the build output. An unlisted mixin class or a stale entry therefore fails the test.
 */
package fr.ixrerix.sanctuary.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.Mixin;

/** The mixin config joins exactly the mixin classes of the build: common ones under mixins, client ones under client. */
class MixinConfigTest {
    @Test
    void configListsEveryMixinClassAndNothingElse() throws Exception {
        JsonObject config;
        // Read as UTF-8 from the test classpath.
        try (var reader = new InputStreamReader(MixinConfigTest.class.getResourceAsStream("/sanctuary.mixins.json"), StandardCharsets.UTF_8)) {
            config = JsonParser.parseReader(reader).getAsJsonObject();
        }
        String root = config.get("package").getAsString();
        assertEquals("fr.ixrerix.sanctuary.mixin", root);
        for (String section : List.of("mixins", "client")) {
            for (var entry : config.getAsJsonArray(section)) {
                String name = entry.getAsString();
                // An entry belongs in client exactly when its name starts with client., and in
                // mixins otherwise.
                assertEquals(section.equals("client"), name.startsWith("client."), name + " is in the wrong section");
                // Loaded without initialising, so no static code runs during the check.
                Class<?> type = Class.forName(root + "." + name, false, getClass().getClassLoader());
                assertTrue(type.isAnnotationPresent(Mixin.class), name + " is not a mixin");
            }
        }
        TreeSet<String> listed = new TreeSet<>();
        config.getAsJsonArray("mixins").forEach(e -> listed.add(e.getAsString()));
        config.getAsJsonArray("client").forEach(e -> listed.add(e.getAsString()));
        // Sets compare regardless of order: each listed class must exist with @Mixin, and each
        // such class must be listed.
        assertEquals(mixinClasses(root), listed);
    }

    /** Every top-level class of the mixin package in the build that carries @Mixin, named relative to the package. */
    private static TreeSet<String> mixinClasses(String root) throws URISyntaxException, Exception {
        // The folder the mixin package was loaded from, found through the code source of a class
        // in that package.
        Path base = Path.of(CensusChunkMapAccessor.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path folder = base.resolve(root.replace('.', '/'));
        List<Path> files = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(folder)) {
            // File names with $ are nested or anonymous classes, which are left out of the
            // comparison.
            walk.filter(p -> p.toString().endsWith(".class") && !p.getFileName().toString().contains("$")).forEach(files::add);
        }
        TreeSet<String> found = new TreeSet<>();
        for (Path file : files) {
            // A path under the package folder becomes a dotted name relative to it, so
            // client/Foo.class becomes client.Foo.
            String relative = folder.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", "");
            if (Class.forName(root + "." + relative, false, MixinConfigTest.class.getClassLoader()).isAnnotationPresent(Mixin.class)) {
                found.add(relative);
            }
        }
        return found;
    }
}
