// Stand-in for Fabric Loader's implementation: reads fabric.mod.json from the classpath, keeps the mods, makes entrypoints.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;

public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    private final Map<String, Mod> mods = new LinkedHashMap<>();
    private boolean loaded;

    private FabricLoaderImpl() {
    }

    /** A mod read from a fabric.mod.json (or one of the host's built-in ids). */
    public record Mod(String id, String version, String name, String description, Path root, JsonObject json)
            implements ModContainer, ModMetadata {
        @Override
        public ModMetadata getMetadata() {
            return this;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public Version getVersion() {
            return Version.parse(version);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public String getType() {
            return root == null ? "builtin" : "fabric";
        }

        @Override
        public List<Path> getRootPaths() {
            return root == null ? List.of() : List.of(root);
        }

        @Override
        public Optional<Path> findPath(String file) {
            if (root == null) return Optional.empty();
            Path path = root.resolve(file.startsWith("/") ? file.substring(1) : file);
            return Files.exists(path) ? Optional.of(path) : Optional.empty();
        }

        /** Class names of the given entrypoint (strings or {"value": ...} objects). */
        public List<String> entrypoints(String key) {
            List<String> out = new ArrayList<>();
            if (json == null || !json.has("entrypoints")) return out;
            JsonObject entrypoints = json.getAsJsonObject("entrypoints");
            if (!entrypoints.has(key)) return out;
            for (JsonElement e : entrypoints.getAsJsonArray(key)) {
                out.add(e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString());
            }
            return out;
        }

        /** Mixin config file names named by this mod. */
        public List<String> mixinConfigs() {
            List<String> out = new ArrayList<>();
            if (json == null || !json.has("mixins")) return out;
            for (JsonElement e : json.getAsJsonArray("mixins")) {
                out.add(e.isJsonObject() ? e.getAsJsonObject().get("config").getAsString() : e.getAsString());
            }
            return out;
        }
    }

    /** Reads every fabric.mod.json on the classpath once; the host's own ids are always present. */
    public synchronized void load() {
        if (loaded) return;
        loaded = true;
        for (String builtin : List.of("java", "minecraft", "fabricloader", "fabric-api")) {
            // These ids get no root and no json, so findPath finds nothing and they have no
            // entrypoints; Fabric gives java and minecraft their real versions.
            mods.put(builtin, new Mod(builtin, "stand-in", builtin, "provided by the stand-in", null, null));
        }
        try {
            Enumeration<URL> found = FabricLoaderImpl.class.getClassLoader().getResources("fabric.mod.json");
            while (found.hasMoreElements()) {
                URL url = found.nextElement();
                JsonObject json;
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    json = JsonParser.parseReader(reader).getAsJsonObject();
                }
                String id = json.get("id").getAsString();
                mods.put(id, new Mod(id, text(json, "version"), text(json, "name"), text(json, "description"), rootOf(url), json));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String text(JsonObject json, String key) {
        return json.has(key) ? json.get(key).getAsString() : "";
    }

    private static Path rootOf(URL url) {
        try {
            URI uri = url.toURI();
            if ("jar".equals(uri.getScheme())) {
                try {
                    return FileSystems.newFileSystem(uri, Map.of()).getPath("/");
                } catch (FileSystemAlreadyExistsException e) {
                    return FileSystems.getFileSystem(uri).getPath("/");
                }
            }
            return Path.of(uri).getParent();
        } catch (URISyntaxException | IOException e) {
            return null;
        }
    }

    public synchronized List<Mod> mods() {
        load();
        return List.copyOf(mods.values());
    }

    @Override
    public synchronized Optional<ModContainer> getModContainer(String id) {
        load();
        return Optional.ofNullable(mods.get(id));
    }

    @Override
    public synchronized Collection<ModContainer> getAllMods() {
        load();
        return Collections.unmodifiableCollection(new ArrayList<>(mods.values()));
    }

    @Override
    public synchronized boolean isModLoaded(String id) {
        load();
        return mods.containsKey(id);
    }

    @Override
    public Path getGameDir() {
        // Always run/ under the working directory, created if absent, where Fabric returns the
        // game directory the launch was given.
        return ensure(Path.of("run").toAbsolutePath());
    }

    @Override
    public Path getConfigDir() {
        return ensure(getGameDir().resolve("config"));
    }

    private static Path ensure(Path dir) {
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        // Fixed to true; Fabric returns true only in a development launch.
        return true;
    }

    /** Creates each entrypoint of the key (a class with a no-argument constructor) that is of the given type. */
    @Override
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Mod mod : mods()) {
            for (String name : mod.entrypoints(key)) {
                try {
                    // Only a public or private no-argument constructor is used; Fabric's default
                    // adapter also accepts a static field or method named after "::".
                    out.add(type.cast(Class.forName(name).getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create entrypoint " + name + " of " + mod.id(), e);
                }
            }
        }
        return out;
    }
}
