// Stand-in for Minecraft's EntityArgument: a player name or @-selector, selecting the online players of the source's server.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Collection;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<String> {
    private static final SimpleCommandExceptionType NO_PLAYERS_FOUND = new SimpleCommandExceptionType(Component.translatable("argument.entity.notfound.player"));

    private final boolean single;

    private EntityArgument(boolean single) {
        this.single = single;
    }

    public static EntityArgument players() {
        return new EntityArgument(false);
    }

    /**
     * The online players the name or selector names: {@code @a} all, {@code @p} the nearest to the source
     * (a player's source stands where its player is), {@code @s} the source's own player; filters in
     * brackets are not applied.
     */
    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        String selector = context.getArgument(name, String.class).split("\\[", 2)[0];
        CommandSourceStack source = context.getSource();
        java.util.List<ServerPlayer> online = source.getServer().getPlayerList().getPlayers();
        // Distance is taken from the source entity, or the origin without one, while Minecraft
        // measures from the source's position.
        net.minecraft.world.phys.Vec3 at = source.getEntity() == null ? net.minecraft.world.phys.Vec3.ZERO : source.getEntity().position();
        Collection<ServerPlayer> players = switch (selector) {
            case "@a" -> java.util.List.copyOf(online);
            case "@p" -> online.stream().min(java.util.Comparator.comparingDouble(player -> player.distanceToSqr(at))).stream().toList();
            case "@s" -> source.getEntity() instanceof ServerPlayer self ? java.util.List.of(self) : java.util.List.of();
            // Any other text, @r included, is matched as a player name ignoring case; Minecraft
            // picks a random player for @r.
            default -> online.stream().filter(player -> player.getGameProfile().name().equalsIgnoreCase(selector)).toList();
        };
        if (players.isEmpty()) throw NO_PLAYERS_FOUND.create();
        return players;
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            reader.readUnquotedString();
            if (reader.canRead() && reader.peek() == '[') {
                reader.readStringUntil(']');
            }
        } else {
            reader.readUnquotedString();
        }
        return reader.getString().substring(start, reader.getCursor());
    }

    @Override
    public String toString() {
        return single ? "player()" : "players()";
    }
}
