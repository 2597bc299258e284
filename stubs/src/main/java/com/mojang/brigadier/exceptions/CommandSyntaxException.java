// Stand-in for Brigadier's CommandSyntaxException: a command line that could not be parsed or run.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    private final CommandExceptionType type;
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(CommandExceptionType type, Message message) {
        this(type, message, null, -1);
    }

    public CommandSyntaxException(CommandExceptionType type, Message message, String input, int cursor) {
        // Stack traces are off here; Brigadier's own exception keeps them by default.
        super(message.getString(), null, false, false);
        this.type = type;
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    @Override
    public String getMessage() {
        String text = message.getString();
        if (input != null && cursor >= 0) {
            int start = Math.max(0, cursor - 10);
            text += " at position " + cursor + ": " + (start > 0 ? "..." : "") + input.substring(start, Math.min(input.length(), cursor)) + "<--[HERE]";
        }
        return text;
    }

    public int getCursor() {
        return cursor;
    }
}
