// Stand-in for Minecraft's Commands: the literal/argument helpers and the server's command dispatcher.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import java.util.function.Predicate;
import net.minecraft.server.permissions.Permission;
import net.minecraft.server.permissions.Permissions;

public class Commands {
    public static final int LEVEL_ALL = 0;
    public static final int LEVEL_MODERATORS = 1;
    public static final int LEVEL_GAMEMASTERS = 2;
    public static final int LEVEL_ADMINS = 3;

    public enum CommandSelection {
        ALL, DEDICATED, INTEGRATED
    }

    /**
     * Starts empty here, whereas Minecraft's Commands constructor registers its built-in commands
     * into the dispatcher.
     */
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public static Predicate<CommandSourceStack> hasPermission(int level) {
        Permission permission = switch (level) {
            case LEVEL_ALL -> new Permission("commands.all", 0);
            case LEVEL_MODERATORS -> Permissions.COMMANDS_MODERATOR;
            case LEVEL_GAMEMASTERS -> Permissions.COMMANDS_GAMEMASTER;
            case LEVEL_ADMINS -> Permissions.COMMANDS_ADMIN;
            default -> Permissions.COMMANDS_OWNER;
        };
        return source -> source.permissions().hasPermission(permission);
    }
}
