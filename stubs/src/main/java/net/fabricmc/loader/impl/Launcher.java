// Stand-in for the Fabric loader's and the game's start: runs the mod's entrypoints and start-up events over the stand-in, runs console commands, prints what the mod registered.
package net.fabricmc.loader.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public final class Launcher {
    private static final PrintStream OUT = System.out;

    private Launcher() {
    }

    /** What the start leaves running: the server and the command dispatcher the mod registered into. */
    public record Started(MinecraftServer server, CommandDispatcher<CommandSourceStack> dispatcher) {
    }

    private static Started started;

    /** Loads the mods, runs their entrypoints and the server start once per JVM (tests share it). */
    public static synchronized Started start() {
        if (started != null) return started;
        FabricLoaderImpl loader = FabricLoaderImpl.INSTANCE;
        loader.load();
        section("Mods");
        for (FabricLoaderImpl.Mod mod : loader.mods()) {
            OUT.println("  " + mod.id() + " " + mod.version() + (mod.root() == null ? " (stand-in)" : " from " + mod.root()));
        }

        section("Entrypoints");
        for (FabricLoaderImpl.Mod mod : loader.mods()) {
            for (String name : mod.entrypoints("main")) {
                entrypoint(mod, "main", name, ModInitializer.class, ModInitializer::onInitialize);
            }
        }
        // Client entrypoints run in the same JVM as the main ones and before the dedicated server
        // start below; Fabric runs them only on a client.
        for (FabricLoaderImpl.Mod mod : loader.mods()) {
            for (String name : mod.entrypoints("client")) {
                entrypoint(mod, "client", name, ClientModInitializer.class, ClientModInitializer::onInitializeClient);
            }
        }
        for (FabricLoaderImpl.Mod mod : loader.mods()) {
            for (String name : mod.entrypoints("jei_mod_plugin")) {
                try {
                    Class.forName(name, false, Launcher.class.getClassLoader());
                    OUT.println("  jei_mod_plugin " + name + ": present (JEI creates it; the stand-in does not run JEI)");
                } catch (ClassNotFoundException | LinkageError e) {
                    OUT.println("  jei_mod_plugin " + name + ": not in the build yet, skipped");
                }
            }
        }

        section("Server start");
        MinecraftServer server = new MinecraftServer();
        Commands commands = new Commands();
        CommandDispatcher<CommandSourceStack> dispatcher = commands.getDispatcher();
        CommandBuildContext buildContext = new CommandBuildContext() {
            @Override
            public <T> Optional<? extends net.minecraft.core.HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
                return RegistryAccess.EMPTY.lookup(key);
            }
        };
        fire("CommandRegistrationCallback.EVENT", CommandRegistrationCallback.EVENT,
                l -> l.register(dispatcher, buildContext, Commands.CommandSelection.DEDICATED));
        fire("ServerLifecycleEvents.SERVER_STARTING", ServerLifecycleEvents.SERVER_STARTING, l -> l.onServerStarting(server));
        server.createLevels();
        for (ServerLevel level : server.getAllLevels()) {
            fire("ServerLevelEvents.LOAD " + level.dimension().identifier(), ServerLevelEvents.LOAD, l -> l.onLevelLoad(server, level));
        }
        fire("ServerLifecycleEvents.SERVER_STARTED", ServerLifecycleEvents.SERVER_STARTED, l -> l.onServerStarted(server));
        return started = new Started(server, dispatcher);
    }

    /** Arguments: command lines to run as the server console, e.g. "sanctuary intro". */
    public static void main(String[] args) {
        Started start = start();
        MinecraftServer server = start.server();
        CommandDispatcher<CommandSourceStack> dispatcher = start.dispatcher();
        if (args.length > 0) {
            section("Console commands");
            for (String line : args) {
                runCommand(dispatcher, server, line.startsWith("/") ? line.substring(1) : line);
            }
        }

        report(dispatcher);
    }

    private static void section(String title) {
        OUT.println();
        OUT.println("== " + title);
    }

    private static <T> void entrypoint(FabricLoaderImpl.Mod mod, String key, String name, Class<T> type, Consumer<T> call) {
        Class<?> found;
        try {
            found = Class.forName(name, false, Launcher.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            OUT.println("  " + key + " " + name + " (" + mod.id() + "): not in the build yet, skipped");
            return;
        }
        try {
            T instance = type.cast(found.getDeclaredConstructor().newInstance());
            call.accept(instance);
            OUT.println("  " + key + " " + name + " (" + mod.id() + "): initialized");
        } catch (Throwable e) {
            Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ite && ite.getCause() != null ? ite.getCause() : e;
            OUT.println("  " + key + " " + name + " (" + mod.id() + "): FAILED: " + describe(cause));
        }
    }

    /** Calls each listener of the event in turn, as the event's invoker would, reporting any that throws. */
    private static <T> void fire(String name, Event<T> event, Consumer<T> call) {
        // Listeners are called one by one rather than through event.invoker(), so one that throws
        // is counted and the rest still run; with Fabric's array-backed invokers the exception
        // would leave the loop and reach the server start.
        List<T> listeners = event.listeners();
        int failed = 0;
        for (T listener : listeners) {
            try {
                call.accept(listener);
            } catch (Throwable e) {
                failed++;
                OUT.println("  " + name + ": listener " + listener.getClass().getName() + " failed: " + describe(e));
            }
        }
        OUT.println("  " + name + ": " + listeners.size() + " listener(s) called" + (failed > 0 ? ", " + failed + " failed" : ""));
    }

    private static String describe(Throwable e) {
        StackTraceElement[] trace = e.getStackTrace();
        String at = "";
        for (StackTraceElement element : trace) {
            if (element.getClassName().startsWith("fr.ixrerix.")) {
                at = " at " + element;
                break;
            }
        }
        if (at.isEmpty() && trace.length > 0) at = " at " + trace[0];
        return e.getClass().getSimpleName() + (e.getMessage() == null ? "" : ": " + e.getMessage()) + at;
    }

    private static void runCommand(CommandDispatcher<CommandSourceStack> dispatcher, MinecraftServer server, String line) {
        OUT.println("> /" + line);
        CommandSourceStack source = CommandSourceStack.console(server);
        try {
            int result = dispatcher.execute(line, source);
            print(source);
            OUT.println("  (result " + result + ")");
        } catch (CommandSyntaxException e) {
            print(source);
            OUT.println("  [error] " + e.getMessage());
        } catch (Throwable e) {
            print(source);
            OUT.println("  [exception] " + describe(e));
        }
    }

    private static void print(CommandSourceStack source) {
        for (CommandSourceStack.Output output : source.output()) {
            OUT.println("  " + (output.success() ? "" : "[failure] ") + output.message().getString());
        }
    }

    private static void report(CommandDispatcher<CommandSourceStack> dispatcher) {
        section("Registries (built-in)");
        for (Registry<?> registry : BuiltInRegistries.all()) {
            printRegistry(registry);
        }
        List<Registry<?>> data = new ArrayList<>();
        synchronized (RegistryAccess.DATA) {
            data.addAll(RegistryAccess.DATA.values());
        }
        if (!data.isEmpty()) {
            section("Registries (data-driven, looked up)");
            for (Registry<?> registry : data) printRegistry(registry);
        }

        section("Attachment types");
        Map<?, AttachmentType<?>> attachments = AttachmentRegistry.registered();
        for (AttachmentType<?> type : attachments.values()) {
            OUT.println("  " + type.identifier() + (type.isPersistent() ? " persistent" : "") + (type.copyOnDeath() ? " copyOnDeath" : "")
                    + (type.isSynced() ? " synced" : ""));
        }
        OUT.println("  (" + attachments.size() + ")");

        section("Payload types");
        for (PayloadTypeRegistry<?> registry : PayloadTypeRegistry.all()) {
            List<CustomPacketPayload.Type<?>> types = registry.types();
            OUT.println("  " + registry.name() + " (" + types.size() + ")");
            for (CustomPacketPayload.Type<?> type : types) OUT.println("    " + type.id());
        }
        printReceivers("net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking", "server play receivers");
        printReceivers("net.fabricmc.fabric.api.networking.v1.ServerConfigurationNetworking", "server configuration receivers");
        printReceivers("net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking", "client play receivers");
        printReceivers("net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking", "client configuration receivers");

        section("Event listeners");
        int events = 0;
        for (EventFactory.Created created : EventFactory.created()) {
            int count = created.event().listeners().size();
            if (count == 0) continue;
            events++;
            OUT.println("  " + eventName(created) + ": " + count);
        }
        OUT.println("  (" + events + " event(s) with listeners)");

        section("Command tree");
        Collection<CommandNode<CommandSourceStack>> roots = dispatcher.getRoot().getChildren();
        if (roots.isEmpty()) OUT.println("  (empty)");
        for (CommandNode<CommandSourceStack> node : roots) printNode(node, "  ");

        section("Key mappings");
        printStatic("net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper", "REGISTERED");
        section("HUD elements");
        printStatic("net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry", "REGISTERED");
        section("Entity renderers");
        printStatic("net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry", "REGISTERED");
        section("Block entity renderers");
        printStatic("net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry", "REGISTERED");
        section("Menu screens");
        printStatic("net.minecraft.client.gui.screens.MenuScreens", "REGISTERED");

        section("Mixin configs");
        for (FabricLoaderImpl.Mod mod : FabricLoaderImpl.INSTANCE.mods()) {
            for (String config : mod.mixinConfigs()) printMixins(mod, config);
        }
    }

    /** The registry's entries: the mod's ones by name, the stand-in's own vanilla entries as a count. */
    private static void printRegistry(Registry<?> registry) {
        List<String> added = new ArrayList<>();
        int vanilla = 0;
        for (var id : registry.keySet()) {
            if (id.getNamespace().equals("minecraft")) vanilla++;
            else added.add(id.toString());
        }
        OUT.println("  " + registry.key().identifier() + " (" + registry.size() + (vanilla > 0 ? ", of which " + vanilla + " vanilla stand-ins" : "") + ")");
        for (String id : added) OUT.println("    " + id);
    }

    private static void printReceivers(String className, String label) {
        try {
            Class<?> type = Class.forName(className);
            Method receivers = type.getMethod("receivers");
            Map<?, ?> map = (Map<?, ?>) receivers.invoke(null);
            OUT.println("  " + label + ": " + map.size());
        } catch (ReflectiveOperationException | LinkageError e) {
            OUT.println("  " + label + ": (not recorded)");
        }
    }

    /** The name of the static field that holds the event in the class that made it, or the class and a number. */
    private static String eventName(EventFactory.Created created) {
        Class<?> owner = created.owner();
        for (Class<?> type = owner; type != null; type = type.getEnclosingClass()) {
            for (Field field : type.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) || !Event.class.isAssignableFrom(field.getType())) continue;
                try {
                    field.setAccessible(true);
                    if (field.get(null) == created.event()) return type.getSimpleName() + "." + field.getName();
                } catch (ReflectiveOperationException | RuntimeException e) {
                    // not readable: try the next field
                }
            }
        }
        for (var entry : net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents.events().entrySet()) {
            if (entry.getValue() == created.event()) return "CreativeModeTabEvents.modifyOutputEvent(" + entry.getKey().identifier() + ")";
        }
        return owner.getSimpleName() + " (event made at run time)";
    }

    private static void printNode(CommandNode<CommandSourceStack> node, String indent) {
        String text = node instanceof ArgumentCommandNode<?, ?> argument
                ? "<" + argument.getName() + "> " + argument.getType()
                : node.getName();
        if (node.getCommand() != null) text += "  [executes]";
        if (node.getRedirect() != null) text += "  -> " + node.getRedirect().getName();
        OUT.println(indent + text);
        for (CommandNode<CommandSourceStack> child : node.getChildren()) printNode(child, indent + "  ");
    }

    private static void printStatic(String className, String fieldName) {
        Object value;
        try {
            Field field = Class.forName(className).getField(fieldName);
            value = field.get(null);
        } catch (ReflectiveOperationException | LinkageError e) {
            OUT.println("  (not recorded by the stand-in)");
            return;
        }
        Collection<?> items = value instanceof Map<?, ?> map ? map.keySet() : value instanceof Collection<?> c ? c : List.of();
        for (Object item : items) OUT.println("  " + label(item));
        OUT.println("  (" + items.size() + ")");
    }

    /** A readable name: registry key of an entity/block entity type, a key mapping's name, or toString. */
    private static String label(Object item) {
        if (item instanceof net.minecraft.world.entity.EntityType<?> type) {
            Object id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
            if (id != null) return id.toString();
        }
        if (item instanceof net.minecraft.world.level.block.entity.BlockEntityType<?> type) {
            Object id = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type);
            if (id != null) return id.toString();
        }
        if (item instanceof net.minecraft.world.inventory.MenuType<?> type) {
            Object id = BuiltInRegistries.MENU.getKey(type);
            if (id != null) return id.toString();
        }
        for (String getter : List.of("getName", "name")) {
            try {
                Method method = item.getClass().getMethod(getter);
                if (method.getReturnType() == String.class) return (String) method.invoke(item);
            } catch (ReflectiveOperationException | RuntimeException e) {
                // try the next way
            }
        }
        return String.valueOf(item);
    }

    private static void printMixins(FabricLoaderImpl.Mod mod, String config) {
        InputStream in = Launcher.class.getClassLoader().getResourceAsStream(config);
        if (in == null) {
            OUT.println("  " + config + " (" + mod.id() + "): not found yet");
            return;
        }
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            String pkg = json.has("package") ? json.get("package").getAsString() : "";
            OUT.println("  " + config + " (" + mod.id() + "), package " + pkg);
            for (String side : List.of("mixins", "client", "server")) {
                if (!json.has(side)) continue;
                JsonArray list = json.getAsJsonArray(side);
                int missing = 0;
                List<String> names = new ArrayList<>();
                for (JsonElement e : list) {
                    String name = e.getAsString();
                    boolean present = Launcher.class.getClassLoader().getResource((pkg + "." + name).replace('.', '/') + ".class") != null;
                    if (!present) missing++;
                    names.add(present ? name : name + " (not in the build yet)");
                }
                OUT.println("    " + side + " (" + list.size() + (missing > 0 ? ", " + missing + " not in the build yet" : "") + ")");
                for (String name : names) OUT.println("      " + name);
            }
        } catch (Exception e) {
            OUT.println("  " + config + ": unreadable: " + e.getMessage());
        }
    }
}
