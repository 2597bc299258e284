// Stand-in for Minecraft's CommandSourceStack: who runs a command; the console source keeps what commands send back.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack implements SharedSuggestionProvider {
    private static final SimpleCommandExceptionType NOT_PLAYER = new SimpleCommandExceptionType(Component.translatable("permissions.requires.player"));

    /** One line a command sent back: success or failure, and its text. */
    public record Output(boolean success, Component message) {
    }

    private final MinecraftServer server;
    private final ServerLevel level;
    private final Entity entity;
    private final Vec3 position;
    private final String textName;
    private final PermissionSet permissions;
    private final List<Output> output;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Entity entity, Vec3 position, String textName,
                              PermissionSet permissions, List<Output> output) {
        this.server = server;
        this.level = level;
        this.entity = entity;
        this.position = position;
        this.textName = textName;
        this.permissions = permissions;
        this.output = output;
    }

    /** The server console: every permission, no entity, at the origin of the first level. */
    public static CommandSourceStack console(MinecraftServer server) {
        Iterator<ServerLevel> levels = server.getAllLevels().iterator();
        // First level, or null if none; Minecraft's console source stands in the overworld.
        return new CommandSourceStack(server, levels.hasNext() ? levels.next() : null, null, Vec3.ZERO, "Server",
                PermissionSet.ALL_PERMISSIONS, new ArrayList<>());
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Entity getEntity() {
        return entity;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw NOT_PLAYER.create();
    }

    public PermissionSet permissions() {
        return permissions;
    }

    public CommandSourceStack withEntity(Entity newEntity) {
        return new CommandSourceStack(server, level, newEntity, position, textName, permissions, output);
    }

    public CommandSourceStack withLevel(ServerLevel newLevel) {
        return new CommandSourceStack(server, newLevel, entity, position, textName, permissions, output);
    }

    public CommandSourceStack withPermission(PermissionSet newPermissions) {
        return new CommandSourceStack(server, level, entity, position, textName, newPermissions, output);
    }

    /**
     * Only appends to the output list shared by every derived source; broadcastToAdmins is
     * ignored, while Minecraft sends the message to the source and, if set, to operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        output.add(new Output(true, message.get()));
    }

    /**
     * Recorded in the list rather than sent to the source as in Minecraft.
     */
    public void sendFailure(Component message) {
        output.add(new Output(false, message));
    }

    /** What commands sent back so far. */
    public List<Output> output() {
        return List.copyOf(output);
    }
}
