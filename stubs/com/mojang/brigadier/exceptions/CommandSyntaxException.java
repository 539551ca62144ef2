// Stand-in of Mojang Brigadier (host library): plain, written from the mod's callers.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

/**
 * A command that cannot be parsed or run. When the input and cursor are known, getMessage()
 * adds where: "Unknown command at position 4: /foo<--[HERE]" (at most 10 characters before
 * the cursor are shown, after "..." when cut).
 */
public class CommandSyntaxException extends Exception {
    private static final long serialVersionUID = 1L;
    public static final int CONTEXT_AMOUNT = 10;
    public static final BuiltInExceptions BUILT_IN_EXCEPTIONS = new BuiltInExceptions();

    private final CommandExceptionType type;
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(CommandExceptionType type, Message message) {
        this(type, message, null, -1);
    }

    public CommandSyntaxException(CommandExceptionType type, Message message, String input, int cursor) {
        super(message.getString());
        this.type = type;
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    @Override
    public String getMessage() {
        String context = getContext();
        String text = message.getString();
        return context == null ? text : text + " at position " + cursor + ": " + context;
    }

    public Message getRawMessage() {
        return message;
    }

    /** The input up to the cursor (its last 10 characters at most) and "<--[HERE]", or null. */
    public String getContext() {
        if (input == null || cursor < 0) {
            return null;
        }
        int at = Math.min(cursor, input.length());
        int from = Math.max(0, at - CONTEXT_AMOUNT);
        return (from > 0 ? "..." : "") + input.substring(from, at) + "<--[HERE]";
    }

    public CommandExceptionType getType() {
        return type;
    }

    public String getInput() {
        return input;
    }

    public int getCursor() {
        return cursor;
    }
}
