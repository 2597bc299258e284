// Stand-in for Minecraft's EntityArgument: a player name or @-selector; no players are online here, so it selects none.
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

    /** The players the selector names: none are online in the stand-in. */
    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        context.getArgument(name, String.class);
        throw NO_PLAYERS_FOUND.create();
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
