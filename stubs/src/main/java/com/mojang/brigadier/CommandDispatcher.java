// Stand-in for Brigadier's CommandDispatcher: a command tree (register merges same-named literals) and a parser that runs a typed line.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.ParsedArgument;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    public static final char ARGUMENT_SEPARATOR_CHAR = ' ';

    private static final SimpleCommandExceptionType UNKNOWN = new SimpleCommandExceptionType(() -> "Unknown or incomplete command");

    private final RootCommandNode<S> root;
    /** How far the last parse got (where an unknown or incomplete command is reported). */
    private int deepest;

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    /**
     * Returns whatever node the root now holds under that name, while Brigadier returns the node
     * just built.
     */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> built = command.build();
        root.addChild(built);
        return (LiteralCommandNode<S>) root.getChild(built.getName());
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** A parsed line: the node that ends it and the arguments read on the way, or the furthest error. */
    private record Match<S>(CommandNode<S> node, Map<String, ParsedArgument<S, ?>> arguments) {
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(new StringReader(input), source);
    }

    /**
     * Unlike Brigadier, redirect modifiers and forks are not applied, and the first path that ends
     * on a command runs instead of the best of all ranked parses.
     */
    public int execute(StringReader reader, S source) throws CommandSyntaxException {
        String input = reader.getString();
        CommandSyntaxException[] furthest = new CommandSyntaxException[1];
        deepest = reader.getCursor();
        Match<S> match = parse(root, reader, source, new LinkedHashMap<>(), furthest);
        if (match == null) {
            if (furthest[0] != null) throw furthest[0];
            reader.setCursor(deepest);
            // One fixed message here, where Brigadier reports an unknown command and an incorrect
            // argument as separate errors.
            throw UNKNOWN.createWithContext(reader);
        }
        Command<S> command = match.node().getCommand();
        return command.run(new CommandContext<>(source, input, match.arguments(), command));
    }

    /** Depth-first parse: literals before arguments; the first way through that ends on a command wins. */
    private Match<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, ParsedArgument<S, ?>> args,
                           CommandSyntaxException[] furthest) {
        CommandNode<S> from = node.getRedirect() != null ? node.getRedirect() : node;
        if (!reader.canRead()) {
            return node.getCommand() != null ? new Match<>(node, args) : null;
        }
        if (node != root) {
            if (reader.peek() != ARGUMENT_SEPARATOR_CHAR) {
                return null;
            }
            reader.skip();
        }
        int start = reader.getCursor();
        // If a matching literal's subtree fails, argument siblings are still tried here, while
        // Brigadier tries only the matching literal once one matches.
        for (CommandNode<S> child : from.getChildren()) {
            if (!child.canUse(source)) continue;
            reader.setCursor(start);
            Map<String, ParsedArgument<S, ?>> next = new LinkedHashMap<>(args);
            try {
                if (child instanceof LiteralCommandNode<S> literal) {
                    String word = literal.getLiteral();
                    if (!reader.getRemaining().startsWith(word)) continue;
                    int end = start + word.length();
                    if (end < reader.getString().length() && reader.getString().charAt(end) != ARGUMENT_SEPARATOR_CHAR) continue;
                    reader.setCursor(end);
                } else if (child instanceof ArgumentCommandNode<S, ?> argument) {
                    Object value = argument.getType().parse(reader, source);
                    if (reader.getCursor() == start) continue;
                    next.put(argument.getName(), new ParsedArgument<>(start, reader.getCursor(), value));
                }
            } catch (CommandSyntaxException e) {
                if (furthest[0] == null || e.getCursor() >= furthest[0].getCursor()) furthest[0] = e;
                continue;
            }
            deepest = Math.max(deepest, reader.getCursor());
            Match<S> found = parse(child, reader, source, next, furthest);
            if (found != null) return found;
        }
        reader.setCursor(start);
        return null;
    }
}
